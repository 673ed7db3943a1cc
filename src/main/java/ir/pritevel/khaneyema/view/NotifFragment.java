/*
 * newInstance stores the message under the "Text" argument, and onCreateView reads it back into
 * the message view in the app's typeface. Because fragment arguments survive re-creation, the text
 * returns after a rotation.
 */
package ir.pritevel.khaneyema.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Utils;

/**
 * Shows the text of one push message.
 */
public class NotifFragment extends Fragment {

    public static NotifFragment newInstance(String text) {
        NotifFragment fragment = new NotifFragment();
        Bundle args = new Bundle();
        args.putString("Text", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notif, container, false);
        TextView text = (TextView) view.findViewById(R.id.message);
        Utils.setTypeface(getActivity(), text);
        // getArguments is set only when the fragment was built through newInstance.
        text.setText(getArguments().getString("Text"));
        return view;
    }
}
