/*
 * Edits a date as single-line text that the user can also pick from a DatePickerDialog. The field
 * shows yyyy-MM-dd in the default locale, while getLabel returns the yyyyMMdd stored form used in
 * events and the focus map. Touching the field shows the dialog through FocusTouchListener, and
 * DateSetHandler writes a picked date back. DialogButtonListener's Cancel and Clear buttons set
 * the shared ignoreNextSet flag, so that handler skips one call.
 */
package app.grid;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeMap;

import org.w3c.dom.Node;

import app.base3.SizedView;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.model.ClientHelper;
import app.ui.ActionClickListener;
import app.ui.KeyActionListener;

public final class DateField extends SizedView implements View.OnFocusChangeListener, TextView.OnEditorActionListener 
{	
	public final ClientHelper host3;
	public final EditText input;
    public final DatePickerDialog dialog;
	public final Calendar calendar;
	public final SimpleDateFormat displayFormat;
	public final SimpleDateFormat storeFormat;
	/**
	 * While true, DateSetHandler skips its next call and resets this to false.
	 */
	public Boolean ignoreNextSet;
	public boolean changeSent;
	public boolean enterSent;
	public int width = 0;
	public int height = 0;
    public int minWidth = 0;
    
    @Override
    public TreeMap createFocusMap()
    {
        TreeMap map = null;
        String newValue = this.getLabel();
        if (!this.style.text.equals(newValue))
        {
            map = new TreeMap();
            map.put("txt", this.getLabel());
        }
        return map;
    }
	
    
	@Override
	public int getMinWidth() 
	{
		return height;
	}

	@Override
	public int getMinHeight() 
	{
		// A minWidth of 10 or less gives 10. Otherwise the result is the smaller of minWidth and
		// width, so minWidth 80 with width 200 gives 80.
		if(this.minWidth > 10)
		{
			return this.minWidth < this.width ? this.minWidth:this.width;
		}
		return 10;
	}

	@Override
	public int getMaxWidth() 
	{
		return height;
	}

	@Override
	public int getMaxHeight() 
	{
		return width;
	}
	
	@Override
	public String getLabel()
    {
        // Parses the shown yyyy-MM-dd text and reformats it as yyyyMMdd. Text equal to 00010101
        // gives an empty string.
        String text = this.input.getText().toString();
        String value = "";
        try
        {
            if (!text.equals("00010101"))
            {
                value = this.storeFormat.format(this.displayFormat.parse(text));
            }
        }
        catch (Exception e)
        {
            // text that cannot be parsed is reported as an empty value
        }
        return value;
    }

	public View getView() 
	{	
		return this.input;
	}

	@Override
	public boolean isExpanded() 
	{
		return input.hasFocus();
	}
	
	@Override
	public boolean onEditorAction(TextView widget, int actionId, KeyEvent event) 
	{
		// report the entered date once
	    if(style.checkable && !enterSent)
	    {
	        // enterSent is not reset here, so "enter" goes out at most once per field. Returning
	        // false leaves the editor action to default handling.
	        enterSent = true;
	        ((LayoutManager)host).dispatchEvent(style.name, "enter", getLabel());	        
	    }
		return false;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) 
	{
	}
    
	
    public DateField(ClientHelper host,Context context, Node dataSource) 
	{
		super(host,context, dataSource); 	
		this.host3 = host;
		input = new EditText(context);
	    // A touch shows the date dialog, while click and key events go to ActionClickListener and
	    // KeyActionListener.
	    input.setOnClickListener(new ActionClickListener(this, 4));
	    input.setOnTouchListener(new FocusTouchListener(this));
        input.setOnKeyListener(new KeyActionListener(this, 3));
	    calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        displayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        storeFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        ignoreNextSet = Boolean.valueOf(false);
        DatePickerDialog.OnDateSetListener listener = new DateSetHandler(this);
        // The dialog starts on the current date, read from calendar at construction.
        dialog = new DatePickerDialog(context, listener, year, monthOfYear, dayOfMonth);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogButtonListener(this, 0));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", new DialogButtonListener(this, 1));
		// A style value of Integer.MAX_VALUE means unset, and the EditText keeps its default for
		// that property.
		if(this.style.font.style!=Integer.MAX_VALUE)
		{
			input.setTypeface(Typeface.DEFAULT, this.style.font.style);
		}
		if(this.style.font.size!=Integer.MAX_VALUE)
		{
	    	input.setTextSize(this.style.font.size);
		}
		if(this.style.foregroundColor!=Integer.MAX_VALUE)
		{
			input.setTextColor(this.style.foregroundColor);
		}
		// The width is still 0 here and the height spec is unspecified, and only the measured
		// height is read later.
		this.input.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),0);
		input.setCursorVisible(true);
		input.setSingleLine(true);
		input.setEnabled(this.style.enabled);
		// The Done key then reaches onEditorAction through the listener set on the next line.
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setOnEditorActionListener(this);
		input.setFocusable(true);
		input.setOnFocusChangeListener(this);
		String tipText = XmlUtils.getAttrOrDefault(dataSource, "tip", "");
		input.setHint(tipText);
		// Text longer than 8 characters loses its '-', '/' and '.' characters and keeps at most
		// its first 8, so yyyy-MM-dd becomes yyyyMMdd. Text of exactly 6 characters gets '20' in
		// front, so yyMMdd becomes 20yyMMdd. Text of any other length passes unchanged.
		String storedText = this.style.text.trim();
		if (storedText.length() > 8)
        {
            String yyyymmdd = storedText.replace("-", "");
            yyyymmdd = yyyymmdd.replace("/", "");
            yyyymmdd = yyyymmdd.replace(".", "");
            
            if (yyyymmdd.length() >= 8) {
                storedText = yyyymmdd.substring(0, 8);
            }else{
            	storedText = yyyymmdd;
            }
        } 
        else if (storedText.length() == 6)
        {
            storedText = "20" + storedText;
        }

        String displayText;
        
        try
        {
            // The 00010101 value and any parse failure both leave the field empty.
            if (!storedText.equals("00010101"))
            {
                displayText = displayFormat.format(storeFormat.parse(storedText));
            } 
            else
            {
                displayText = "";
            }
           
        }
        catch (Exception e)
        {
           displayText = "";
        }
         
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(displayText, TextView.BufferType.EDITABLE);
        // The value 54 is overwritten at once by the measured height.
        height = 54;
        height = this.input.getMeasuredHeight();
        // The width is 134 units converted to pixels by the host's densityScale.
        this.width = ((LayoutManager)host).densityScale.toPixels(134);
        this.minWidth = ((LayoutManager)host).parseWidth(XmlUtils.getAttrOrDefault(dataSource, "minWidth", ""));
        
	}
	
}
