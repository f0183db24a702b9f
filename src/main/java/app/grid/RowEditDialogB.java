package app.grid;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.drawable.FormUtils;
import app.layout.LayoutManager;
import app.model.ClientHelper;
import app.ui.ActionClickListener;
import app.ui.TestBarcodeClickListener;
import app.ui.ViewHelpers;
import app.ui.input.EditorActionHandler;
import app.ui.input.SignedNumberKeyListener;

public final class RowEditDialogB extends DialogFragment {
   public static LinearLayout.LayoutParams textParams;
   public static LinearLayout.LayoutParams rowParams;
   public static LinearLayout.LayoutParams labelParams;
   public static int labelMinWidth;
   public ClientHelper host;
   public boolean changed;
   public static boolean layoutParamsReady;
   public GridRow rowData;
   public Context context;
   public FormPanelCallbacks owner;
   public ArrayList editors;

   static {
      DecimalFormat df = new DecimalFormat();
      DecimalFormatSymbols dfs = new DecimalFormatSymbols();
      dfs.setDecimalSeparator('.');
      dfs.setGroupingSeparator(' ');
      df.setDecimalFormatSymbols(dfs);
      labelParams = null;
      labelMinWidth = -1;
      layoutParamsReady = false;
   }

   public final EditText createEditor(GridColumn column, String value) {
      EditText editor = new EditText(this.context);
      editor.setLayoutParams(textParams);
      editor.setCursorVisible(true);
      editor.setSingleLine(true);
      editor.setText(value, TextView.BufferType.EDITABLE);
      editor.setEnabled(true);
      editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
      editor.setFocusable(true);
      String type = column.type;
      if (type.equalsIgnoreCase("System.Int32")) {
         editor.setInputType(InputType.TYPE_CLASS_NUMBER);
      } else if (type.equalsIgnoreCase("System.Double")) {
         editor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
         editor.setKeyListener(new SignedNumberKeyListener(((LayoutManager)this.host).decimalSeparator, column.decimals));
      } else {
         editor.setInputType(InputType.TYPE_CLASS_TEXT);
      }

      return editor;
   }

   @Override
   public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final Dialog d = this.getDialog();
      d.setTitle(this.context.getString(R.string.edit_row));
      View view = inflater.inflate(R.layout.g2edit_row_layout, container, false);
      TextView tv = (TextView)d.findViewById(this.getResources().getIdentifier("title", "id", "android"));
      if(tv != null) {
         tv.setTextColor(this.getResources().getColor(R.color.corporate_color));
      }

      View divider = d.findViewById(this.getResources().getIdentifier("titleDivider", "id", "android"));
      if(divider != null) {
         divider.setBackgroundColor(this.getResources().getColor(R.color.corporate_color));
      }

      LinearLayout editArea = (LinearLayout)view.findViewById(R.id.g2_grid_row_edit_layout);
      Button btnCancel = (Button)view.findViewById(R.id.g2_grid_row_edit_cancel_button);
      Button btnOk = (Button)view.findViewById(R.id.g2_grid_row_edit_ok_button);
      btnCancel.setOnClickListener(new TestBarcodeClickListener(this, d, 2));
      btnOk.setOnClickListener(new ActionClickListener(this, 5));

      EditText last = null;

      for(int row = 0; row < this.rowData.columns.size(); ++row) {
         final GridColumn column = (GridColumn)this.rowData.columns.get(row);
         LinearLayout rowLayout = new LinearLayout(this.context);
         rowLayout.setLayoutParams(rowParams);
         rowLayout.setOrientation(LinearLayout.HORIZONTAL);
         TextView label = new TextView(this.context);
         label.setLayoutParams(labelParams);
         label.setMinWidth(labelMinWidth);
         label.setText(column.caption);
         rowLayout.addView(label);
         String value = (String)this.rowData.cells.get(row);
         TextView cell;
         if(column.editable) {
            String type = column.type;
            switch(type) {
            case "System.Double":
               // Convert the value from the display format into the editing format
               LayoutManager manager = (LayoutManager)this.host;
               char separator = manager.decimalSeparator;
               DecimalFormat df = null;
               int decimals = column.decimals;
               if(decimals > 0) {
                  df = new DecimalFormat("###,##0." + FormUtils.repeatChar('0', decimals));
               } else if(decimals < 0) {
                  df = new DecimalFormat("###,##0." + FormUtils.repeatChar('#', 50));
               } else {
                  df = new DecimalFormat("###,###");
               }

               DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
               dfs.setDecimalSeparator(separator);
               dfs.setGroupingSeparator('\u0000');
               df.setGroupingUsed(false);
               df.setDecimalFormatSymbols(dfs);
               separator = manager.decimalSeparator;
               char gs = manager.groupingSeparator;
               DecimalFormat pf = null;
               if(decimals > 0) {
                  pf = new DecimalFormat("###,##0." + FormUtils.repeatChar('0', decimals));
               } else if(decimals < 0) {
                  pf = new DecimalFormat("###,##0." + FormUtils.repeatChar('#', 50));
               } else {
                  pf = new DecimalFormat("###,###");
               }

               DecimalFormatSymbols pfs = pf.getDecimalFormatSymbols();
               pfs.setDecimalSeparator(separator);
               pfs.setGroupingSeparator(gs);
               pf.setGroupingUsed(gs != 0);
               pf.setDecimalFormatSymbols(pfs);
               Number n = null;
               double dn;

               try {
                  n = pf.parse(value);
                  dn = n.doubleValue();
                  value = df.format(dn);
               } catch (ParseException e) {
                  value = "##ERR##";
               }

               cell = this.createEditor(column, value);
               break;
            case "System.Boolean":
               cell = new CheckBox(this.context);
               cell.setLayoutParams(textParams);
               if(value.equalsIgnoreCase("true")) {
                  value = String.valueOf(true);
               } else {
                  value = String.valueOf(false);
               }

               ((CheckBox)cell).setChecked("true".equalsIgnoreCase(value));
               break;
            default:
               cell = this.createEditor(column, value);
            }

            EditorCell spec = new EditorCell();
            spec.column = column;
            spec.editor = cell;
            spec.initialValue = value;
            this.editors.add(spec);
            if(cell instanceof EditText) {
               last = (EditText)cell;
               last.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
         } else {
            cell = new TextView(this.context);
            cell.setLayoutParams(textParams);
            cell.setText(value);
         }

         rowLayout.addView(cell);
         editArea.addView(rowLayout);
      }

      if(last != null) {
         last.setImeOptions(EditorInfo.IME_ACTION_DONE);
         last.setOnEditorActionListener(new EditorActionHandler(this, 4));
      }

      editArea.bringToFront();
      return view;
   }

   @Override
   public final void onDismiss(DialogInterface dlg) {
      if(this.changed) {
         // Collect the edited values that differ from the original ones
         HashMap edits = new HashMap();
         Iterator iterator = this.editors.iterator();

         while(iterator.hasNext()) {
            EditorCell edited = (EditorCell)iterator.next();
            boolean isEqual;
            if(edited.editor instanceof EditText) {
               isEqual = ViewHelpers.readText((EditText)edited.editor).equals(edited.initialValue.trim());
            } else {
               if(!(edited.editor instanceof CheckBox)) {
                  continue;
               }

               isEqual = String.valueOf(((CheckBox)edited.editor).isChecked()).equalsIgnoreCase(edited.initialValue);
            }

            if(!isEqual) {
               String value = null;
               if(edited.editor instanceof EditText) {
                  value = ViewHelpers.readText((EditText)edited.editor);
               } else if(edited.editor instanceof CheckBox) {
                  value = String.valueOf(((CheckBox)edited.editor).isChecked());
               }

               edits.put(edited.column, value);
            }
         }

         if(edits.size() > 0 && this.owner != null) {
            GridWidget g = this.owner.screen;
            g.pendingEdits = edits;
            String id = g.style.name;
            ((LayoutManager)g.host).dispatchEvent(id, "multiEdit", null);
         }
      }

      super.onDismiss(dlg);
   }
}
