package ir.pritevel.khaneyema;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.UUID;

/**
 * Asks for the passcode that PasswordDialogFragment stored, and opens MainActivity once it
 * matches.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    EditText mPasswordText;

    /**
     * Made anew at each correct passcode and sent as MainActivity's "IsLogin" extra, so only this
     * app's own login can open MainActivity past the passcode.
     */
    static String loginToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mPasswordText = (EditText) findViewById(R.id.text);
        Button loginButton = (Button) findViewById(R.id.action);
        Utils.setTypeface(this, mPasswordText, loginButton);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String pass = mPasswordText.getText().toString();
        if (pass.equals(SettingHelper.getString(this, SettingHelper.PASS, null))) {
            Intent intent = new Intent(this, MainActivity.class);
            loginToken = UUID.randomUUID().toString();
            intent.putExtra("IsLogin", loginToken);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
        }
    }
}
