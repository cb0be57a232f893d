/*
 * Runs as an AsyncTask: doInBackground takes the first parameter as a location, sends an HTTP GET
 * to the configured server host on port 8000, and passes the body text, or null, to onPostExecute
 * on the UI thread. There the body is parsed as JSON. Its "data" array either produces a toast or
 * is stored in items and listed in a dialog. The dialog's adapter has no list of its own: it reads
 * ITEM, QTY, UNIT and AVAILABLE from items for each row. The title comes from the first record's
 * ORGANIZATION.
 */
package com.lornevex.android.apps.lifering.sap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.DialogStyler;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the supply inventory for a location and shows the items in a dialog.
 */
public class SapInventoryTask extends AsyncTask<String, String, String> {

    private Context         context;
    /**
     * Stays -1 until getResponseCode returns; executeGet writes it on the background thread.
     */
    int                     lastStatusCode = -1;
    /**
     * Set by showItems and read by the adapter's getCount and getView on every call, so the list
     * always reflects the array held here.
     */
    JSONArray               items          = null;
    /**
     * Each task holds its own inflater, taken from the context it was constructed with.
     */
    private LayoutInflater inflater = null;

    /**
     * Holds the four TextViews of one sap_list_item row in that row's tag, so a recycled row skips
     * the findViewById lookups.
     */
    private static class ItemViewHolder {
        public TextView sapItem;
        public TextView quantity;
        public TextView unit;
        public TextView available;
    }

    public SapInventoryTask(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the body as lines, each ended by "\n". Returns null when the status is neither 200
     * nor 201, or when an exception occurs before the body is read. Exceptions are swallowed and
     * the method ends at the final return.
     */
    private String executeGet(String location) {
        HttpURLConnection conn = null;
        String responseStr = null;
        try {
            // URLEncoder turns spaces into "+", and the replace turns those into "%20", so
            // location "North Gate" becomes "North%20Gate".
            String url = "http://" + LifeRingApplication.getInstance().getConfig().getServerHost() + ":8000/PFP/Services/SupplySearch.xsjs?cmd=search&location=" + URLEncoder.encode(location, "UTF-8").replace("+", "%20");
            conn = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request; if it throws, lastStatusCode keeps its earlier
            // value.
            this.lastStatusCode = conn.getResponseCode();

            if (this.lastStatusCode == HttpURLConnection.HTTP_OK || this.lastStatusCode == HttpURLConnection.HTTP_CREATED) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder responseMessage = new StringBuilder();

                while (true) {
                    String line = in.readLine();
                    if (line == null) {
                        in.close();
                        responseStr = responseMessage.toString();
                        break;
                    }
                    // readLine strips line terminators, so a newline is added back after every
                    // line, including the last.
                    responseMessage.append(line + "\n");
                }
            } else {
                responseStr = null;
            }

            ((OutputStream) null).close();
            if (conn != null) {
                conn.disconnect();
            }

            return responseStr;
        } catch (Exception e) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return responseStr;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        // execute must get at least one string, the location; any further parameters are ignored.
        return this.executeGet(params[0]);
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        Toast toast;
        try {
            // A null response makes this throw, and the catch below shows an error toast.
            // Doubled quotes are collapsed first, e.g. ""ITEM"" becomes "ITEM", so the body parses
            // as JSON.
            JSONObject body = new JSONObject(response.replaceAll("\"\"", "\""));
            // getJSONArray throws when "data" is missing or is not an array, which also ends in
            // the error toast.
            JSONArray records = body.getJSONArray("data");
            // An empty "data" array shows a long toast instead of the list.
            if (records.length() > 0) {
                this.showItems(records);
            } else {
                toast = Toast.makeText(this.context, "No data available", Toast.LENGTH_LONG);
                toast.show();
            }

        } catch (Exception e) {
            toast = Toast.makeText(this.context, "Unable to load inventory", Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * Must run on the UI thread because it builds views and a dialog. onPostExecute calls it only
     * with a non-empty array, so index 0 exists for the title.
     */
    public void showItems(JSONArray items) {
        this.items = items;
        // The adapter is built without backing data, so getCount and getView are overridden to
        // read items directly.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context.getApplicationContext(), R.layout.sap_list_item) {
            @Override
            public int getCount() {
                return SapInventoryTask.this.items.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                try {
                    ItemViewHolder holder;
                    if (convertView == null) {
                        // Inflated without a parent; a holder is created once per new row and
                        // stored as its tag.
                        convertView = SapInventoryTask.this.inflater.inflate(R.layout.sap_list_item, null);
                        holder = SapInventoryTask.this.createViewHolder(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (ItemViewHolder) convertView.getTag();
                    }

                    holder.sapItem.setText(SapInventoryTask.this.items.getJSONObject(position).getString("ITEM"));
                    holder.quantity.setText("Quantity: " + SapInventoryTask.this.items.getJSONObject(position).getString("QTY"));
                    holder.unit.setText("Unit: " + SapInventoryTask.this.items.getJSONObject(position).getString("UNIT"));
                    holder.available.setText("Avilable: " + SapInventoryTask.this.items.getJSONObject(position).getString("AVAILABLE"));
                } catch (Exception e) {
                    ;
                }

                return convertView;
            }
        };
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
        TextView title = new TextView(this.context);
        ThemeSettings ts = ThemeSettings.getInstance(this.context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20.0F);
        title.setPadding(10, 10, 10, 10);
        title.setBackgroundColor(ts.backgroundColor);
        title.setTextColor(ts.textColor);
        title.setTypeface(ts.getTypeface(this.context));
        try {
            // For ORGANIZATION "Depot 4" the title reads "Depot 4 Inventory"; a missing key falls
            // back to "ITEMS:".
            title.setText(items.getJSONObject(0).getString("ORGANIZATION") + " Inventory");
        } catch (Exception e) {
            title.setText("ITEMS:");
        }

        alertDialogBuilder.setCustomTitle(title);
        // The click listener does nothing with the tapped item.
        alertDialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // create() builds the dialog without showing it and passes it to DialogStyler.styleDialog
        // along with the context.
        DialogStyler.styleDialog(alertDialogBuilder.create(), this.context);
    }

    /**
     * Creates an ItemViewHolder and populates its fields.
     */
    private ItemViewHolder createViewHolder(View convertView) {
        ItemViewHolder holder = new ItemViewHolder();
        holder.sapItem = (TextView) convertView.findViewById(R.id.sap_item);
        holder.quantity = (TextView) convertView.findViewById(R.id.sap_quantity);
        holder.unit = (TextView) convertView.findViewById(R.id.sap_unit);
        holder.available = (TextView) convertView.findViewById(R.id.sap_available);
        return holder;
    }

}
