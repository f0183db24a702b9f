/*
 * Receives the date picked in a DateField's dialog. Unless a Cancel or Clear press has set
 * ignoreNextSet, it writes that date into the field in display form.
 */
package app.grid;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import app.layout.LayoutManager;

public final class DateSetHandler implements DatePickerDialog.OnDateSetListener
{
    public final DateField owner;

    public DateSetHandler(DateField owner)
    {
        this.owner = owner;
    }

    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        DateField date = this.owner;
        if (date.ignoreNextSet.booleanValue())
        {
            date.ignoreNextSet = Boolean.FALSE;
        }
        else
        {
            date.calendar.set(year, month, day);
            String dstr = date.displayFormat.format(date.calendar.getTime());
            date.input.setText(dstr);
            // With a checkable style, "change" carries the yyyyMMdd label, and no further change
            // event goes out while changeSent stays set.
            if (date.style.checkable && !date.changeSent)
            {
                date.changeSent = true;
                String label = date.getLabel();
                ((LayoutManager) date.host).dispatchEvent(date.style.name, "change", label);
            }
        }
    }
}
