package autocomplete;

import android.content.Context;
import android.util.AttributeSet;

import com.service.common.widgets.EditTextAutoComplete;

/**
 * The auto-complete field of AppUtils' input dialogs; it adds nothing to EditTextAutoComplete.
 */
public class TypedAutoCompleteView extends EditTextAutoComplete {
    public TypedAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
