/*
 * On any touch of the date input, this requests focus from touch and shows the owner's date
 * dialog. Returning true consumes the touch event.
 */
package app.grid;

import android.view.MotionEvent;
import android.view.View;

public final class FocusTouchListener implements View.OnTouchListener
{
    public final DateField owner;
    
    public FocusTouchListener(DateField owner)
    {
        this.owner = owner;
    }
    
    @Override
    public boolean onTouch(View widget, MotionEvent motionevent)
    {
        DateField date =  this.owner; 
        date.input.requestFocusFromTouch();
        date.dialog.show();
        return true;
    }
}
