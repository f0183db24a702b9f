/*
 * Calls activity.updateImportUrl() on every text change, so the import URL follows the field as
 * the user types. Both mode branches call the same method, so the mode does not change the
 * behaviour.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import e.client.ImportSettingsActivity;

public final class RefreshTextWatcher implements TextWatcher
{
    public final int mode;
    public final ImportSettingsActivity activity;

    public RefreshTextWatcher(ImportSettingsActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Only onTextChanged reacts. This callback and beforeTextChanged are required by TextWatcher
     * and are left empty.
     */
    @Override
    public final void afterTextChanged(Editable s)
    {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
        switch (mode)
        {
        case 0:
        {
            activity.updateImportUrl();
            break;
        }
        default:
        {
            activity.updateImportUrl();
            break;
        }
        }
    }
}
