/*
 * Presents a fixed eight-row menu built from SettingsCache values and dispatches taps by row
 * position. showRows rebuilds the rows on every resume and after a printer is picked, so summaries
 * reflect the stored theme and printer. Some rows open other screens. The printer row runs two
 * chained dialogs that write three settings, the fetch row sets a flag and starts a sync, and the
 * debug row opens SyncProgressActivity with the chosen mode.
 */
package in.dorsanex.effortplus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings menu (SettingsFragment): stored settings, theme, printer for form printing
 * (settings printerName/printerAddress/printerModel), MPIN change, app update, a full fetch of the
 * company's data (fetchFromCloudFromSettingsTriggered, which the next sync sends and clears), debug
 * info and legal notices.
 */
public class SettingsActivity extends ThemedActivity {
    /**
     * The dialog index picks the entry stored as the printerModel setting.
     */
    private static final String[] PRINTER_MODELS = {"Evolute", "Maesteros"};
    /**
     * The order here fixes the isReportDebugInfo value each choice sends.
     */
    private static final String[] DEBUG_INFO_CHOICES = {"Send debug info", "Send full backup", "Save backup on this phone"};
    private SettingsCache settings;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        getSupportActionBar().setTitle(TextUtils.isEmpty(title) ? "Settings" : title);
        settings = SettingsCache.getInstance(getApplicationContext());
        list = (ListView) findViewById(R.id.settingsList);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cases follow the row order in showRows, so inserting or moving a row there means
                // renumbering here. Position 7 and anything beyond falls to the default, legal
                // notices.
                switch (position) {
                    case 0: startActivity(new Intent(SettingsActivity.this, AppSettingsActivity.class)); break;
                    case 1: startActivity(new Intent(SettingsActivity.this, ThemeSettingsActivity.class)); break;
                    case 2: choosePrinter(); break;
                    case 3: startActivity(new Intent(SettingsActivity.this, ResetMpinActivity.class)); break;
                    case 4: startActivity(new Intent(SettingsActivity.this, AppUpdateActivity.class)); break;
                    case 5:
                        // The flag is stored before the sync starts so that the sync sees it.
                        settings.setString("fetchFromCloudFromSettingsTriggered", "true");
                        AppUtils.startSync(getApplicationContext());
                        break;
                    case 6: chooseDebugInfo(); break;
                    default: startActivity(new Intent(SettingsActivity.this, LegalNoticesActivity.class));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showRows();
    }

    private void showRows() {
        // A null or empty printerName shows "Not chosen" instead of a name and model.
        String printer = settings.getString("printerName");
        // The theme summary falls back to Default when LocalThemeColor is unset.
        String[][] rows = {{"App settings", "Stored settings of this device"},
                {"Theme", settings.getString("LocalThemeColor", "Default")},
                {"Printer", TextUtils.isEmpty(printer) ? "Not chosen" : printer + " (" + settings.getString("printerModel") + ")"},
                {"Change MPIN", "Set a new MPIN"},
                {"App update", "Install the latest version"},
                {"Fetch data from cloud", "Download all of the company's data again"},
                {"Debug info", "Send this device's data to support or keep a copy"},
                {"Legal notices", null}};
        List<Map<String, String>> data = new ArrayList<>();
        for (String[] row : rows) {
            Map<String, String> map = new HashMap<>();
            map.put("title", row[0]);
            map.put("summary", row[1]);
            data.add(map);
        }
        // A new adapter each time replaces all the rows. title feeds text1 and summary feeds
        // text2, and the null summary of Legal notices shows as empty text.
        list.setAdapter(new SimpleAdapter(this, data, android.R.layout.simple_list_item_2,
                new String[]{"title", "summary"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /** The progress screen sends or saves the debug info ("isReportDebugInfo" 1, 2 or 3). */
    private void chooseDebugInfo() {
        new AlertDialog.Builder(this).setTitle("Debug info").setItems(DEBUG_INFO_CHOICES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is 0-based, so the extra runs from 1 for "Send debug info" to 3 for "Save
                // backup on this phone".
                startActivity(new Intent(SettingsActivity.this, SyncProgressActivity.class).putExtra("isReportDebugInfo", which + 1));
            }
        }).show();
    }

    /** Picks a paired Bluetooth printer, then its model. */
    private void choosePrinter() {
        // A device without Bluetooth gives a null adapter; that case and an empty paired set both
        // end with a toast and nothing stored.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || adapter.getBondedDevices() == null || adapter.getBondedDevices().isEmpty()) {
            Toast.makeText(this, "Pair the printer with this device in the Bluetooth settings first.", Toast.LENGTH_LONG).show();
            return;
        }
        // Copied into a list so the dialog's item index maps to one device, since the set itself
        // has no index.
        final List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            // Each entry shows name and address on two lines, so devices sharing a name can be
            // told apart.
            names[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();
        }
        new AlertDialog.Builder(this).setTitle("Choose printer").setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final BluetoothDevice device = devices.get(which);
                // Nothing is saved until a model is also picked; dismissing this second dialog
                // keeps the previous printer.
                new AlertDialog.Builder(SettingsActivity.this).setTitle("Printer model").setItems(PRINTER_MODELS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int model) {
                        // All three settings are written together, then the rows are redrawn so
                        // the Printer summary shows the new name and model.
                        settings.setString("printerName", device.getName());
                        settings.setString("printerAddress", device.getAddress());
                        settings.setString("printerModel", PRINTER_MODELS[model]);
                        showRows();
                    }
                }).show();
            }
        }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
