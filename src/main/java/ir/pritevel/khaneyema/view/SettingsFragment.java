/*
 * Builds a settings screen as a grid of labelled icons and turns each tapped cell into an action:
 * starting another screen, opening a chain of list, input and message dialogs, or acting on the
 * database, alarms, stored settings and exported files. onCreate fills a label array and a
 * parallel icon array, and the inner adapter reads both by the same position that the click
 * listener switches on. On Android 6.0 and later, storage operations first check runtime
 * permissions. When a request is needed, the method returns, and onRequestPermissionsResult calls
 * it again by request code once access is granted. A file picked through the system chooser
 * arrives in onActivityResult and joins the same restore path as a file picked from the
 * recent-backup list.
 */
package ir.pritevel.khaneyema.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import ir.pritevel.khaneyema.AccountActivity;
import ir.pritevel.khaneyema.AlarmController;
import ir.pritevel.khaneyema.ContainerActivity;
import ir.pritevel.khaneyema.ExcelBuilder;
import ir.pritevel.khaneyema.FileUtils;
import ir.pritevel.khaneyema.MainActivity;
import ir.pritevel.khaneyema.Price;
import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.SettingHelper;
import ir.pritevel.khaneyema.Storage;
import ir.pritevel.khaneyema.Utils;
import ir.pritevel.khaneyema.database.Database;
import ir.pritevel.khaneyema.database.ORMTransaction;
import ir.pritevel.khaneyema.model.Report;
import ir.pritevel.khaneyema.model.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jxl.write.WriteException;

/**
 * Settings grid whose cells are matched to actions purely by their index, so the order of the
 * label resource, the icon array and the switch cases must stay aligned.
 */
public class SettingsFragment extends Fragment {

    /**
     * Labels loaded from the settings_items resource array in onCreate; the adapter shows one grid
     * cell per entry, and a "-" entry becomes an empty cell.
     */
    String items[];
    /**
     * Icons indexed in parallel with items, so entry i decorates label i; a 0 entry draws no icon
     * because setCompoundDrawablesWithIntrinsicBounds treats 0 as no drawable.
     */
    int iconsRes[];

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arrays are filled here rather than in onCreateView, so they already exist when the
        // adapter is created there.
        items = getResources().getStringArray(R.array.settings_items);
        iconsRes = new int[]{
                R.drawable.ic_assignment_white_48dp,
                R.drawable.ic_local_offer_white_48dp,
                R.drawable.ic_account_balance_wallet_white_48dp,
                R.drawable.ic_storage_white_48dp,
                R.drawable.ic_attach_money_white_48dp,
                R.drawable.ic_vpn_key_white_48dp,
                R.drawable.ic_message_white_48dp,
                R.drawable.ic_access_alarm_white_48dp,
                R.drawable.ic_help_white_48dp,
                R.drawable.ic_info_white_48dp,
                R.drawable.ic_email_white_48dp,
                R.drawable.ic_share_white_48dp,
                0,
                0,
                R.drawable.ic_poll_white_48dp
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        GridView grid = (GridView) rootView.findViewById(R.id.grid);
        // The adapter is built on the activity context, which it also uses to inflate each cell
        // and set its typeface.
        grid.setAdapter(new ItemsAdapter(getActivity()));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of items; positions 12 and 13 and any others without
                // a case fall through and do nothing on click.
                switch (position) {
                    case 0:
                        // budgets
                        Intent intent = new Intent(getActivity(), ContainerActivity.class);
                        // ContainerActivity reads the "Tag" extra to pick which fragment to host,
                        // so passing the simple class name selects BudgetListFragment.
                        intent.putExtra("Tag", BudgetListFragment.class.getSimpleName());
                        startActivity(intent);
                        break;
                    case 1:
                        // accounts
                        intent = new Intent(getActivity(), AccountActivity.class);
                        // AccountType 0 opens the account list and AccountType 2 opens the fund
                        // list below, both in MODE_NO_CHOICE so the list is for browsing rather
                        // than picking.
                        intent.putExtra("AccountType", 0);
                        intent.putExtra("ChooseMode", AccountListFragment.MODE_NO_CHOICE);
                        startActivity(intent);
                        break;
                    case 2:
                        // funds
                        intent = new Intent(getActivity(), AccountActivity.class);
                        intent.putExtra("AccountType", 2);
                        intent.putExtra("ChooseMode", AccountListFragment.MODE_NO_CHOICE);
                        startActivity(intent);
                        break;
                    case 3:
                        // database
                        onBackupRestore();
                        break;
                    case 4:
                        // currency unit
                        onCurrencyUnit();
                        break;
                    case 5:
                        // password
                        onPassword();
                        break;
                    case 6:
                        // messages
                        intent = new Intent(getActivity(), ContainerActivity.class);
                        intent.putExtra("Tag", MessageListFragment.class.getSimpleName());
                        startActivity(intent);
                        break;
                    case 7:
                        // reminder
                        onReminder();
                        break;
                    case 8:
                        // help
                        intent = new Intent(getActivity(), ContainerActivity.class);
                        intent.putExtra("Tag", HelpFragment.class.getSimpleName());
                        startActivity(intent);
                        break;
                    case 9:
                        // about app
                        intent = new Intent(getActivity(), ContainerActivity.class);
                        intent.putExtra("Tag", InfoFragment.class.getSimpleName());
                        startActivity(intent);
                        break;
                    case 10:
                        // feedback
                        final String myMail = getResources().getString(R.string.app_email);
                        // A mailto URI with ACTION_SENDTO limits the chooser to email apps,
                        // addressed to the app_email string resource.
                        Intent sendMail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", myMail, null));
                        sendMail.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                        // If no app can take the mail intent, startActivity throws
                        // ActivityNotFoundException, which becomes a short toast instead of a
                        // crash.
                        try {
                            startActivity(Intent.createChooser(sendMail, getString(R.string.send_email)));
                        } catch (ActivityNotFoundException ex) {
                            String message = getString(R.string.no_email_app);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 11:
                        // invite friends
                        Intent invitation = new Intent(Intent.ACTION_SEND);
                        invitation.setType("text/plain");
                        invitation.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_description));
                        // Plain-text ACTION_SEND carries the invite_description text to any
                        // sharing app the user picks from the chooser.
                        startActivity(Intent.createChooser(invitation, getString(R.string.invite_friends)));
                        break;
                    case 14:
                        // Opens a fixed web page in a custom tab through Utils rather than through
                        // an intent started here.
                        Utils.showCustomTab(getActivity(), "https://app-site.example/polling.html");
                        break;
                }
            }
        });

        return rootView;
    }

    /**
     * Shows the two currency units and stores the chosen one both in the static Price.theUnit and
     * in saved settings.
     */
    private void onCurrencyUnit() {
        final String[] listItems = {getString(R.string.rial), getString(R.string.toman)};
        ListDialogFragment listDialog = new ListDialogFragment();
        listDialog.setListItems(listItems);
        // Price.theUnit counts from 1 while list positions count from 0, so a stored unit of 2
        // preselects position 1, the second label.
        listDialog.setSelectedItem(Price.theUnit - 1);
        listDialog.setOnListDialogItemClickListener(new ListDialogFragment.OnListDialogItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The reverse mapping: tapping position 1 (toman) stores unit 2, and tapping
                // position 0 (rial) stores unit 1.
                Price.theUnit = position + 1;

                SettingHelper.putInt(getActivity(), SettingHelper.CURRENCY_UNIT, Price.theUnit);
                // MainActivity.doRefresh is a static flag that asks the main screen to reload, so
                // amounts show again in the new unit.
                MainActivity.doRefresh = true;
            }
        });
        listDialog.show(getActivity().getSupportFragmentManager(), "ListDialog");
    }

    /**
     * Top-level database menu; positions 0 to 4 match the order of listItems: backup, auto backup,
     * restore, export, delete.
     */
    private void onBackupRestore() {
        final String[] listItems = {
                getString(R.string.backup),
                getString(R.string.auto_backup),
                getString(R.string.restore),
                getString(R.string.export_all_data),
                getString(R.string.delete_all_data)
        };

        ListDialogFragment listDialog = new ListDialogFragment();
        listDialog.setListItems(listItems);
        listDialog.setOnListDialogItemClickListener(new ListDialogFragment.OnListDialogItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    backupDatabase();
                } else if (position == 1) {
                    onAutoBackup();
                } else if (position == 2) {
                    // Restore opens a second dialog that chooses between a list of backups found
                    // by Storage and a file picked through the system chooser.
                    final String[] listItems = {
                            getString(R.string.recent_backup_files),
                            getString(R.string.select_backup_file)
                    };

                    ListDialogFragment listDialog = new ListDialogFragment();
                    listDialog.setListItems(listItems);
                    listDialog.setOnListDialogItemClickListener(new ListDialogFragment.OnListDialogItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            if (position == 0) {
                                onRecentBackupFiles();
                            } else if (position == 1) {
                                onSelectBackupFile();
                            }
                        }
                    });
                    listDialog.show(getActivity().getSupportFragmentManager(), "ListDialog");
                } else if (position == 3) {
                    exportXLS();
                } else if (position == 4) {
                    // Deleting all data needs a typed confirmation rather than a single tap.
                    InputDialogFragment inputDialog = new InputDialogFragment();
                    inputDialog.setTitle(getString(R.string.delete_all_data));
                    inputDialog.setHintText(getString(R.string.enter_zeros));
                    inputDialog.setOnButtonsClickListener(new InputDialogFragment.OnButtonsClickListener() {
                        @Override
                        public void onYesButtonClick(String text) {
                            // The dialog can outlive the fragment's attachment, and without an
                            // activity the toasts and getString calls below cannot run, so the
                            // callback stops.
                            if (getActivity() == null)
                                return;

                            // Only the exact text "0000" deletes; any other input, including empty
                            // text, just shows the expression_wrong toast.
                            if (text.equals("0000")) {
                                File dbFile = Storage.getMainDatabaseFile();
                                // The success toast and refresh flag depend on File.delete
                                // returning true; if the delete fails, no message is shown.
                                if (dbFile.delete()) {
                                    Toast.makeText(getActivity(), getString(R.string.all_data_deleted), Toast.LENGTH_SHORT).show();
                                    MainActivity.doRefresh = true;
                                }
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.expression_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onNoButtonClick() {
                        }
                    });
                    inputDialog.show(getActivity().getSupportFragmentManager(), "InputDialog");
                }

            }
        });
        listDialog.show(getActivity().getSupportFragmentManager(), "ListDialog");
    }

    /**
     * Reads the stored auto-backup status so the dialog opens with the current choice marked, then
     * schedules or cancels the backup alarm.
     */
    private void onAutoBackup() {
        String strAlarm = SettingHelper.getString(getContext(), SettingHelper.AUTO_BACKUP_ALARM_STATUS, "off");
        // Any stored value other than exactly "on", including the "off" default when nothing is
        // stored, counts as disabled and preselects position 1.
        boolean alarmStatus = strAlarm.equals("on");

        final String[] listItems = {
                getString(R.string.enable),
                getString(R.string.disable)
        };
        ListDialogFragment listDialog = new ListDialogFragment();
        listDialog.setListItems(listItems);
        listDialog.setSelectedItem(alarmStatus ? 0 : 1);
        listDialog.setOnListDialogItemClickListener(new ListDialogFragment.OnListDialogItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Enabling and disabling must use the same alarm id, 400.
                if (position == 0) {
                    // on
                    AlarmController.scheduleAlarm(getContext(), AlarmController.AUTO_BACKUP_REQUEST_CODE, AlarmManager.INTERVAL_DAY, 23, 0);
                } else if (position == 1) {
                    // off
                    AlarmController.cancelAlarm(getContext(), AlarmController.AUTO_BACKUP_REQUEST_CODE);
                }
            }
        });
        listDialog.show(getActivity().getSupportFragmentManager(), "ListDialog");
    }

    /**
     * Writes a backup copy of the database and then offers to share it; it runs again from
     * onRequestPermissionsResult under code 100 once write access is granted.
     */
    private void backupDatabase() {
        // SDK levels above 22 mean Android 6.0 or later, where storage permissions are granted at
        // run time; older versions got them at install, so the check is skipped.
        if (Build.VERSION.SDK_INT > 22) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                // Returning here leaves the backup to the permission callback; if the user denies
                // access, nothing further happens.
                return;
            }
        }

        try {
            // Storage.backupDatabase returns the written file, whose path is then shown to the
            // user; a failure arrives as IOException and becomes an error toast.
            File output = Storage.backupDatabase(null);
            shareDbFile(output);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows where the backup was saved, and the Share button sends the file as an SQLite stream to
     * an app the user chooses.
     */
    private void shareDbFile(final File file) {
        MessageDialogFragment messageDialog = new MessageDialogFragment();
        messageDialog.setText(getString(R.string.file_saved_in_path) + file.getAbsolutePath());
        messageDialog.setButtonTexts(getString(R.string.share), getString(R.string.cancel));
        messageDialog.setOnButtonsClickListener(new MessageDialogFragment.OnButtonsClickListener() {
            @Override
            public void onYesButtonClick() {
                try {
                    // A file URI built straight from the path is what receiving apps get as
                    // EXTRA_STREAM.
                    Uri uri = Uri.fromFile(file);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    intent.setType("application/x-sqlite3");

                    // A chooser wraps the intent, and ActivityNotFoundException turns into the
                    // no_sharing_app toast.
                    startActivity(Intent.createChooser(intent, getString(R.string.share_backup)));

                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getContext(), R.string.no_sharing_app, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNoButtonClick() {
            }
        });
        messageDialog.show(getActivity().getSupportFragmentManager(), "MessageDialog");
    }

    /**
     * Lists backup files found by Storage by name and restores the one tapped; it reruns under
     * permission code 200 once read access is granted.
     */
    private void onRecentBackupFiles() {
        if (Build.VERSION.SDK_INT > 22) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                return;
            }
        }
        // The array is final so the click listener below can capture it and map a list position
        // back to its File.
        final File[] files;
        try {
            files = Storage.getAllDBFiles();
        } catch (IOException e) {
            e.printStackTrace();
            // If listing fails, the stack trace is printed and the method returns without any
            // message to the user.
            return;
        }

        // Names are copied in the same order as files, so list position i always refers to
        // files[i].
        String listItems[] = new String[files.length];
        for (int i = 0; i < listItems.length; i++) {
            listItems[i] = files[i].getName();
        }

        // No backups found means the toast replaces the dialog, so an empty list is never shown.
        if (listItems.length == 0) {
            Toast.makeText(getActivity(), getString(R.string.backup_file_not_found), Toast.LENGTH_SHORT).show();
        } else {
            ListDialogFragment listDialog = new ListDialogFragment();
            listDialog.setListItems(listItems);
            listDialog.setOnListDialogItemClickListener(new ListDialogFragment.OnListDialogItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    onBackupFileSelected(files[position]);
                }
            });
            listDialog.show(getActivity().getSupportFragmentManager(), "ListDialog");
        }
    }

    /**
     * Opens the system content picker for any file type; the pick returns through
     * onActivityResult, and this method reruns under permission code 300 once access is granted.
     */
    private void onSelectBackupFile() {
        if (Build.VERSION.SDK_INT > 22) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 300);
                return;
            }
        }

        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 100 here is separate from permission code 100, because activity results and
        // permission results arrive through different callbacks.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_backup_file)), 100);
    }

    /**
     * Exports all transactions and transfers into one spreadsheet file and then offers to share or
     * view it; it reruns under permission code 400 once write access is granted.
     */
    private void exportXLS() {
        if (Build.VERSION.SDK_INT > 22) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 400);
                return;
            }
        }

        // Two queries with the same sort settings: type -1 feeds the payment report and type 2 the
        // transfer report. Each Report is built with the type of its own criteria.
        Transaction paymentCriteria = new Transaction();
        // TYPE_ALL criteria, sorted by date in ascending order, so the first report lists the
        // oldest entry first.
        paymentCriteria.setType(Transaction.TYPE_ALL);
        paymentCriteria.setSortType(Transaction.SORT_DATE);
        paymentCriteria.setASC(true);
        // A new Transaction acts only as the query filter here; ORMTransaction.select returns the
        // matching rows as a list.
        ArrayList<Transaction> payments = new ORMTransaction(getContext(), null, paymentCriteria).select();
        Report paymentReport = new Report(Transaction.TYPE_ALL);
        paymentReport.setTransactions(payments);

        Transaction transferCriteria = new Transaction();
        // Same date sort as above, but filtered to TYPE_TRANSFER for the second report.
        transferCriteria.setType(Transaction.TYPE_TRANSFER);
        transferCriteria.setSortType(Transaction.SORT_DATE);
        transferCriteria.setASC(true);
        ArrayList<Transaction> transfers = new ORMTransaction(getContext(), null, transferCriteria).select();
        Report transferReport = new Report(Transaction.TYPE_TRANSFER);
        transferReport.setTransactions(transfers);

        // The file sits in the app's external folder, named by Utils.getTimeStamp with the prefix
        // "Report-All", and its .xls extension later decides the MIME type in shareFile.
        File outFile = new File(Storage.getMainExternalAppPath(getContext()), Utils.getTimeStamp("Report-All") + ".xls");
        // Either failure type below clears this flag, so one check afterwards decides between
        // sharing and an error toast.
        boolean success = true;
        ExcelBuilder builder = new ExcelBuilder();
        try {
            // The reports are written in the order payments, then transfers.
            builder.build(getContext(), new Report[]{paymentReport, transferReport}, outFile);
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } catch (WriteException e) {
            e.printStackTrace();
            success = false;
        }

        // The share dialog is shown only after the builder finished without throwing.
        if (success)
            shareFile(outFile);
        else
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Offers to share or open the exported file, deriving its MIME type from the file extension
     * instead of hard-coding it.
     */
    private void shareFile(final File file) {
        MessageDialogFragment messageDialog = new MessageDialogFragment();
        messageDialog.setText(getString(R.string.file_saved_in_path) + file.getAbsolutePath());
        // The negative button is labelled "view" and opens the file rather than just closing,
        // which is why onNoButtonClick below does work.
        messageDialog.setButtonTexts(getString(R.string.share), getString(R.string.view));
        messageDialog.setOnButtonsClickListener(new MessageDialogFragment.OnButtonsClickListener() {
            @Override
            public void onYesButtonClick() {
                try {
                    Uri uri = Uri.fromFile(file);
                    MimeTypeMap mime = MimeTypeMap.getSingleton();

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    // getFileExtensionFromUrl pulls the extension from the path, so a name ending
                    // in ".xls" gives "xls", and MimeTypeMap maps that to its spreadsheet MIME
                    // type.
                    String type_ = mime.getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath()));

                    intent.setType(type_);

                    startActivity(Intent.createChooser(intent, getString(R.string.share_report)));

                } catch (android.content.ActivityNotFoundException anfe) {
                    Toast.makeText(getContext(), R.string.no_sharing_app, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNoButtonClick() {
                // Same extension-to-type lookup as the share path, this time for an ACTION_VIEW
                // intent.
                MimeTypeMap map = MimeTypeMap.getSingleton();
                String type_ = map.getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath()));

                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                newIntent.setDataAndType(Uri.fromFile(file), type_);
                // FLAG_ACTIVITY_NEW_TASK runs the viewer app in its own task, not on top of this
                // app's back stack.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A null chooser title lets the system use its default text.
                Intent chooser = Intent.createChooser(newIntent, null);
                startActivity(chooser);
            }
        });
        messageDialog.show(getActivity().getSupportFragmentManager(), "MessageDialog");
    }

    /**
     * Routes each permission result back to the method that asked for it: 100 backup, 200 recent
     * files, 300 file picker, 400 export. Only the first result is checked, because each request
     * asks for a single permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 100:
                // An empty result array, as when the request is interrupted, counts as not
                // granted, so the method is not rerun.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    backupDatabase();
                }
                break;
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onRecentBackupFiles();
                }
                break;
            case 300:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onSelectBackupFile();
                }
                break;
            case 400:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportXLS();
                }
                break;
            default:
                // Unknown request codes go to the base Fragment handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Handles the content picker's result; only code 100 is acted on, and any cancelled or failed
     * result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    // A successful result without a content URI is dropped without a message.
                    if (data.getData() == null)
                        return;
                    // FileUtils turns the content URI into a File; a null result means it could
                    // not be resolved, and the user sees a toast.
                    File file = FileUtils.getFile(getContext(), data.getData());
                    if (file == null) {
                        Toast.makeText(getActivity(), "getting file error", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Log.i("SettingsFragment", "onActivityResult: " + file.getAbsolutePath());

                    onBackupFileSelected(file);
                    break;
            }
        }
    }

    /**
     * Shared end of both restore paths: it checks the extension, asks for confirmation, restores
     * the file, then validates the restored database.
     */
    private void onBackupFileSelected(final File file) {
        String extension = Storage.getFileExtension(file);
        // A file is accepted only if Storage.getFileExtension returns exactly "db"; anything else
        // is refused before a dialog is shown.
        if (!extension.equals("db")) {
            Toast.makeText(getActivity(), R.string.file_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        MessageDialogFragment messageDialog = new MessageDialogFragment();
        messageDialog.setTitle(file.getName());
        messageDialog.setText(getString(R.string.restore_confirm));
        messageDialog.setOnButtonsClickListener(new MessageDialogFragment.OnButtonsClickListener() {
            @Override
            public void onYesButtonClick() {
                // The confirmation can outlive the fragment's attachment, so the callback stops
                // when there is no activity for toasts and database access.
                if (getActivity() == null)
                    return;

                // restoreDatabase reports copy success, but the copied file is not trusted until
                // the Database singleton confirms it with isDbValid.
                if (Storage.restoreDatabase(file)) {
                    if (Database.getInstance(getContext()).isDbValid()) {
                        Toast.makeText(getActivity(), getString(R.string.restore_completed), Toast.LENGTH_SHORT).show();
                        MainActivity.doRefresh = true;

                    } else {
                        Toast.makeText(getActivity(), R.string.file_not_supported, Toast.LENGTH_SHORT).show();
                        // delete db file
                        File databaseFile = getActivity().getDatabasePath("khaneyema.db");
                        if (databaseFile != null) {
                            databaseFile.delete();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNoButtonClick() {
            }
        });
        messageDialog.show(getActivity().getSupportFragmentManager(), "MessageDialog");
    }

    /**
     * Picks the password dialog mode from whether a password is stored: -1 delete or 1 change when
     * one exists, 0 to set a new one when the stored value is empty.
     */
    private void onPassword() {
        // An empty string default means "no password", so a missing setting and an empty stored
        // password are handled the same.
        String pass = SettingHelper.getString(getActivity(), SettingHelper.PASS, "");
        if (pass.length() > 0) {
            final String[] listItems = {getString(R.string.delete_password), getString(R.string.change_password)};
            ListDialogFragment listDialog = new ListDialogFragment();
            listDialog.setListItems(listItems);
            listDialog.setOnListDialogItemClickListener(new ListDialogFragment.OnListDialogItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    if (position == 0) {
                        // remove
                        PasswordDialogFragment passwordDialog = new PasswordDialogFragment();
                        passwordDialog.setAction(-1);
                        passwordDialog.show(getActivity().getSupportFragmentManager(), "PasswordDialog");

                    } else if (position == 1) {
                        // change
                        PasswordDialogFragment passwordDialog = new PasswordDialogFragment();
                        passwordDialog.setAction(1);
                        passwordDialog.show(getActivity().getSupportFragmentManager(), "PasswordDialog");
                    }
                }
            });
            listDialog.show(getActivity().getSupportFragmentManager(), "ListDialog");

        } else {
            // request new password
            PasswordDialogFragment passwordDialog = new PasswordDialogFragment();
            passwordDialog.setAction(0);
            passwordDialog.show(getActivity().getSupportFragmentManager(), "PasswordDialog");
        }
    }

    /**
     * Sends position 0 to the transaction reminder choices and position 1 to the reminders screen
     * hosted by ContainerActivity.
     */
    private void onReminder() {
        final String[] listItems = {getString(R.string.transaction_reminder), getString(R.string.special_reminders)};
        ListDialogFragment listDialog = new ListDialogFragment();
        listDialog.setListItems(listItems);
        listDialog.setOnListDialogItemClickListener(new ListDialogFragment.OnListDialogItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    // transaction
                    onTransactionReminder();
                } else if (position == 1) {
                    Intent intent = new Intent(getActivity(), ContainerActivity.class);
                    intent.putExtra("Tag", RemindersFragment.class.getSimpleName());
                    startActivity(intent);
                }
            }
        });
        listDialog.show(getActivity().getSupportFragmentManager(), "ListDialog");
    }

    /**
     * Lets the user turn the transaction reminder off or set it daily or weekly, preselecting the
     * current choice.
     */
    private void onTransactionReminder() {
        final String[] listItems = {
                getString(R.string.disable),
                getString(R.string.everyday),
                getString(R.string.every_week),
        };

        // Stays -1 when the alarm is active but the stored status matches neither "every_day" nor
        // "every_week", and that -1 is then passed to the dialog as the selection.
        int selectedPosition = -1;
        // Whether the alarm is active comes from AlarmController, and the stored status is read
        // only in that case, to tell daily from weekly.
        boolean alarmActive = AlarmController.isAlarmActive(getContext(), AlarmController.TRANSACTION_REMINDER_REQUEST_CODE);
        if (alarmActive) {
            String alarmStatus = SettingHelper.getString(getContext(),
                    SettingHelper.TRANSACTION_REMINDER_ALARM_STATUS, "");
            if (alarmStatus.equals("every_day"))
                selectedPosition = 1;
            else if (alarmStatus.equals("every_week"))
                selectedPosition = 2;
        } else {
            // An inactive alarm always preselects "disable", whatever status string is stored.
            selectedPosition = 0;
        }
        ListDialogFragment listDialog = new ListDialogFragment();
        listDialog.setListItems(listItems);
        listDialog.setSelectedItem(selectedPosition);
        listDialog.setOnListDialogItemClickListener(new ListDialogFragment.OnListDialogItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    // disable
                    AlarmController.cancelAlarm(getContext(), AlarmController.TRANSACTION_REMINDER_REQUEST_CODE);

                } else if (position == 1) {
                    // everyday
                    AlarmController.scheduleAlarm(getContext(), AlarmController.TRANSACTION_REMINDER_REQUEST_CODE,
                            AlarmManager.INTERVAL_DAY, 21, 0);

                } else if (position == 2) {
                    // every week
                    AlarmController.scheduleAlarm(getContext(), AlarmController.TRANSACTION_REMINDER_REQUEST_CODE,
                            AlarmManager.INTERVAL_DAY * 7, 21, 0);
                }
            }
        });
        listDialog.show(getActivity().getSupportFragmentManager(), "ListDialog");
    }

    /**
     * Grid adapter over the fragment's items and iconsRes arrays; as an inner class it reads them
     * directly, so both must be filled before the grid asks for views.
     */
    public class ItemsAdapter extends BaseAdapter {

        LayoutInflater mInflater;
        Context context;

        public ItemsAdapter(Context c) {
            this.context = c;
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            // One cell per label, so the grid size follows the resource array and not the icon
            // array.
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, which matches the position-based switch in the click
            // listener.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View-holder pattern: a recycled cell keeps its TextView in the tag, so findViewById
            // and setTypeface run only when a cell is first inflated.
            ItemHolder holder;
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = mInflater.inflate(R.layout.list_item_settings, parent, false);
                holder.textView = (TextView) convertView.findViewById(R.id.text);
                Utils.setTypeface(context, holder.textView);

                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            // A "-" label makes a blank cell by clearing text, icon and background. Every field is
            // set in both branches, because a recycled view may have shown the other kind of cell.
            if (items[position].equals("-")) {
                holder.textView.setText("");
                holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                convertView.setBackgroundResource(0);

            } else {
                holder.textView.setText(items[position]);
                // Draws the icon above the text by passing it in the top slot; position indexes
                // iconsRes, so that array must be at least as long as items.
                holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, iconsRes[position], 0, 0);
                // Only real items get the selector background, so blank cells show no press
                // highlight.
                convertView.setBackgroundResource(R.drawable.settings_item_selector);
            }
            return convertView;
        }

        /**
         * Holds the cell's TextView so getView can reuse it through the view tag.
         */
        class ItemHolder {
            TextView textView;
        }

    }

}
