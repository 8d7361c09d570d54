/*
 * Compound counter widget that inflates a layout with an editable number field, a read-only text
 * copy of it, a captioned plus button and a minus image button. Button gestures change the number
 * through increment, subtract and setValue, which keep both text views in step and apply the
 * clearOnZero and allowNegative rules. Each change made by the built-in button handlers is
 * reported to a single OnButtonClickListener. Read-only mode hides the edit field and shows the
 * copy instead, and while it is on, setEnabled leaves the edit field alone.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.StyleableIds;
import com.service.common.AppUtils;
import util.StringUtils;

public class EditPlacement extends RelativeLayout
{
   /**
    * Callback that receives the whole widget, not the button that was pressed, after a change made
    * by the built-in button handlers.
    */
   public interface OnButtonClickListener
   {
      void onButtonClick(View view);
   }

   /**
    * Set by setTextReadonly; while true, setEnabled does not touch the edit field's enabled or
    * focus state.
    */
   public boolean locked = false;
   /**
    * When false, a value of zero empties the field instead of showing 0; when true, setValue
    * writes 0.
    */
   public boolean clearOnZero = false;
   /**
    * When false, setValue stores the absolute value, and subtract and addValue refuse or clear
    * instead of going below zero; read from style attribute index 0 in the constructor.
    */
   public boolean allowNegative = false;

   private OnButtonClickListener buttonClickListener = null;

   private Context context;
   private EditText editText;
   private TextView readonlyText;
   private Button plusButton;
   private ImageButton minusButton;
   private String caption;

   /**
    * The listener is optional; without one, button changes happen without any callback.
    */
   private void notifyButtonClick()
   {
      if (this.buttonClickListener != null)
         this.buttonClickListener.onButtonClick(this);
   }

   /**
    * Empties both views, so the read-only copy never shows a stale number.
    */
   public void clearValue()
   {
      this.editText.getText().clear();
      this.readonlyText.setText(null);
   }

   /**
    * Returns false when the value is already zero or less and negatives are not allowed, so the
    * minus button notifies only on a real change.
    */
   public boolean decrement()
   {
      return subtract(1);

   }
   /**
    * Trace: value 1 minus 1 gives 0, which empties the field unless clearOnZero is set; value 0
    * returns false and leaves the field untouched. Any other result goes through setValue, which
    * applies the sign rule.
    */
   public boolean subtract(int refVal)
   {
      int value = getValue();

      if ((value <= 0) && !this.allowNegative)
         return false;

      value -= refVal;
      if ((value == 0) && !this.clearOnZero)
         clearValue();
      else
         setValue(value);

      return true;
   }

   public void increment()
   {
      setValue(getValue() + 1);
   }

   /**
    * A zero amount does nothing. A result below zero empties the field when negatives are not
    * allowed, e.g. 2 plus -5 gives -3 and a blank field; otherwise setValue stores it.
    */
   public void addValue(int refVal)
   {
      if (refVal != 0) {
         int value = getValue() + refVal;
         if ((value < 0) && !this.allowNegative)
            clearValue();
         else
            setValue(value);
      }
   }

   public boolean isEmpty()
   {
      return StringUtils.isEmpty(this.editText);
   }

   public EditPlacement(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      // Attaches the inflated layout to this view, so the findViewById calls below can find the
      // four children.
      LayoutInflater.from(context).inflate(R.layout.edit_placement, this, true);

      this.context = context;
      this.editText = (EditText) findViewById(R.id.text);
      this.readonlyText = (TextView) findViewById(R.id.text_readonly);
      this.plusButton = (Button) findViewById(R.id.plus_button);
      this.minusButton = (ImageButton) findViewById(R.id.minus_button);

      // Plus taps go through performClick, so a programmatic click and a tap behave the same way:
      // add one, then notify.
      this.plusButton.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            performClick();
         }
      });

      this.minusButton.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Only a real change notifies the listener.
            if (decrement())
               notifyButtonClick();
         }
      });

      this.plusButton.setOnLongClickListener(new OnLongClickListener()
      {
         @Override
         public boolean onLongClick(View v)
         {  // add 10!
            // A long press on plus adds 10 in one step, e.g. 3 becomes 13; setValue still applies
            // the zero and sign rules.
            int value = getValue() + 10;
            setValue(value);
            notifyButtonClick();
            return true;
         }
      });

      this.minusButton.setOnLongClickListener(new OnLongClickListener()
      {
         @Override
         public boolean onLongClick(View v)
         {
            // A long press on minus empties the field and always notifies, even when it was
            // already empty.
            clearValue();
            notifyButtonClick();
            return true;
         }
      });

      this.readonlyText.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // The legend dialog appears only when the plus button's caption is the placements
            // string; with any other caption, tapping the read-only text does nothing.
            if (EditPlacement.this.plusButton.getText().equals(EditPlacement.this.context.getString(R.string.placements)))
            {
               String message = StringUtils.concatStrings(EditPlacement.this.context, R.string.placements_legend, R.string.placements_legend_2);
               new AlertDialog.Builder(EditPlacement.this.context)
                  .setIcon(AppUtils.getDefaultIcon(EditPlacement.this.context))
                  .setTitle(EditPlacement.this.plusButton.getText())
                  .setMessage(message)
                  .setPositiveButton(android.R.string.ok, null)
                  .show();
            }
         }
      });

      // Indexes follow the order of attrIdsSet34: 0 allows negatives, 1 is the caption and 2
      // starts in read-only mode. The array must be recycled after the reads.
      TypedArray arr = context.obtainStyledAttributes(attrs, StyleableIds.attrIdsSet34);
      this.caption = arr.getString(1);
      boolean readonly = arr.getBoolean(2, false);
      this.allowNegative = arr.getBoolean(0, false);
      arr.recycle();

      if (readonly)
         setTextReadonly(true);

      this.plusButton.setText(this.caption);
   }

   public Button getButtonPlus()
   {
      return this.plusButton;
   }

   /**
    * Reads the edit field, not the read-only copy; setValue and clearValue keep the two equal.
    */
   public int getValue()
   {
      return AppUtils.parseIntText(this.editText);
   }

   @Override
   public boolean performClick()
   {
      increment();
      notifyButtonClick();
      return true;
   }

   /**
    * Stores the resolved string and sets the button from the same resource id.
    */
   public void setCaption(int caption)
   {
      this.caption = this.context.getString(caption);
      this.plusButton.setText(caption);
   }

   @Override
   public void setEnabled(boolean enabled)
   {
      this.plusButton.setEnabled(enabled);
      this.minusButton.setEnabled(enabled);
      this.readonlyText.setEnabled(enabled);
      if (!this.locked) {
         this.editText.setEnabled(enabled);
         if (enabled)
            this.editText.setFocusableInTouchMode(enabled);
         else
            this.editText.setFocusable(enabled);
      }

      Drawable drawablePlus = this.context.getResources().getDrawable(R.drawable.plus_minus_plus);
      Drawable drawableMinus = this.context.getResources().getDrawable(R.drawable.plus_minus_minus);
      int textColor;

      if (enabled)
         textColor = R.color.text_normal_device;
      else
      {
         textColor = R.color.text_normal_device_disabled;
         drawablePlus = AppUtils.applyIconAlpha(drawablePlus, false);
         drawableMinus = AppUtils.applyIconAlpha(drawableMinus, false);
      }

      this.plusButton.setTextColor(this.context.getResources().getColor(textColor));
      this.plusButton.setCompoundDrawablesWithIntrinsicBounds(drawablePlus, null, null, null);
      this.minusButton.setImageDrawable(drawableMinus);
   }

   public void setError(CharSequence text)
   {
      // The error is shown on the plus button, since that button carries the caption.
      this.plusButton.setError(text);
   }

   /**
    * This replaces the handler set in the constructor, so the default decrement and listener
    * notification for this gesture stop.
    */
   public void setOnBtnMinusClickListener(OnClickListener listener)
   {
      this.minusButton.setOnClickListener(listener);
   }

   public void setOnBtnMinusLongClickListener(OnLongClickListener listener)
   {
      this.minusButton.setOnLongClickListener(listener);
   }

   /**
    * This replaces the built-in plus handler, so a tap no longer increments or notifies unless the
    * new listener does so.
    */
   public void setOnBtnPlusClickListener(OnClickListener listener)
   {
      this.plusButton.setOnClickListener(listener);
   }

   public void setOnBtnPlusLongClickListener(OnLongClickListener listener)
   {
      this.plusButton.setOnLongClickListener(listener);
   }

   public void setOnButtonClickListener(OnButtonClickListener listener)
   {
      this.buttonClickListener = listener;
   }

   /**
    * The current text is copied into the read-only view before it is shown, so switching modes
    * keeps the number visible.
    */
   public void setTextReadonly(boolean enabled)
   {
      this.locked = enabled;
      this.editText.setEnabled(!enabled);
      if (enabled)
      {
         this.readonlyText.setText(this.editText.getText());
         this.editText.setVisibility(GONE);
         this.readonlyText.setVisibility(VISIBLE);
      }
      else
      {
         this.editText.setVisibility(VISIBLE);
         this.readonlyText.setVisibility(GONE);
      }

      this.editText.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            Log.d("TAG", "onClick: ");
         }
      });
   }

   /**
    * Null, or zero while clearOnZero is false, empties both views. Without allowNegative the sign
    * is dropped, e.g. -4 is shown as 4. After each write, the read-only copy is refreshed from the
    * edit field.
    */
   public void setValue(Integer value)
   {
      if ((value == null) || ((value == 0) && !this.clearOnZero)) {
         clearValue();
         return;
      }
      if (!this.allowNegative)
         value = Math.abs(value);

      this.editText.setText(String.valueOf(value));
      this.readonlyText.setText(this.editText.getText());
   }
}
