/*
 * Shows a list of DeviceRecord entries in a list view, one row per printer with its name and
 * address, using the item_printer_add_manual layout.
 */
package dalvolor.printingframework;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvolor.mobileprint.R;

import java.util.List;

public class PrinterListAdapter extends ArrayAdapter<DeviceRecord> {

    /**
     * Same list handed to ArrayAdapter; getView and getCount read it directly.
     */
    public List<DeviceRecord> printers;
    public final Activity activity;

    public PrinterListAdapter(Activity activity, List<DeviceRecord> printers)
    {
        super(activity, R.layout.item_printer_add_manual, printers);
        this.activity = activity;
        this.printers = printers;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A fresh row is inflated on every call; the view passed in for reuse is not used.
        View rowView = inflater.inflate(R.layout.item_printer_add_manual, null, true);

        TextView name = (TextView) rowView.findViewById(R.id.list_name_printer_save);
        TextView address = (TextView) rowView.findViewById(R.id.list_ip_printer_save);

        name.setText(printers.get(position).getName());
        address.setText(printers.get(position).getAddress());

        return rowView;
    }

    @Override
    public int getCount()
    {
        // Count comes straight from the shared list.
        return printers.size();
    }
}
