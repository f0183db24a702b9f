/*
 * Turns an XML node into a single-line EditText whose look comes from the style, whose input mode
 * follows the node's type attribute, and whose starting text is the style text. For Password
 * fields, text that carries the encryption escape prefix is decrypted with AES/CBC before it is
 * shown. getLabel encrypts a typed password again when TextEncryption is enabled, so enter events
 * and focus maps carry the encrypted form. The editor's done action sends one "enter" event to the
 * LayoutManager, and createFocusMap reports the text only when it differs from the style text.
 */
package app.grid;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Node;

import app.base3.SizedView;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.log.FileLog;
import app.log.TextEncryption;
import app.model.ClientHelper;
import app.ui.KeyActionListener;
import app.ui.input.SignedNumberKeyListener;

// работатает с текстом 
public final class TextFieldElement extends SizedView implements View.OnFocusChangeListener, TextView.OnEditorActionListener {
	/**
	 * height is the EditText's measured height from construction. maxWidth is 250 density-scaled
	 * units, and minWidth comes from the node's minWidth attribute. The size getters combine these
	 * three values.
	 */
	public int height = 0, minWidth = 0, maxWidth;
	public final EditText editText;
	/**
	 * Set by the first enter event and never cleared in this class, so onEditorAction sends at
	 * most one event per instance.
	 */
	public boolean enterSent = false;
	public final ClientHelper host4;

	// Builds a number format with '.' as decimal and ' ' as grouping separator; the result is not kept
	static {
		DecimalFormat format = new DecimalFormat();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		symbols.setGroupingSeparator(' ');
		format.setDecimalFormatSymbols(symbols);
	}

	public TextFieldElement(ClientHelper owner, Context context, Node node) {
		super(owner, context, node);

		this.host4 = owner;
		editText = new EditText(context);
		editText.setOnKeyListener(new KeyActionListener(this, 4));

		// Integer.MAX_VALUE in a style value means unset, so the EditText keeps its own default
		// for that property.
		int v = style.font.style;
		if (v != Integer.MAX_VALUE) {
			editText.setTypeface(Typeface.DEFAULT, v);
		}

		v = style.font.size;
		if (v != Integer.MAX_VALUE) {
			editText.setTextSize(v);
		}

		v = style.foregroundColor;
		if (v != Integer.MAX_VALUE) {
			editText.setTextColor(v);
		}

		v = style.backgroundColor;
		if (v != Integer.MAX_VALUE) {
			editText.setBackgroundColor(v);
		} else {
			editText.getBackground()
				.setColorFilter(context.getResources().getColor(R.color.corporate_color), PorterDuff.Mode.SRC_ATOP);
		}

		// The height field is read from this measurement, because the EditText is not measured
		// again before that read.
		editText
			.measure(
				View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
				0
			);

		editText.setCursorVisible(true);
		editText.setSingleLine(true);
		editText.setEnabled(style.enabled);

		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setOnEditorActionListener(this);
		editText.setFocusable(true);
		// Focusing the field selects all of its text, so typing replaces the value.
		editText.setSelectAllOnFocus(true);
		editText.setOnFocusChangeListener(this);
		String tip = XmlUtils.getAttrOrDefault(node, "tip", "");
		editText.setHint(tip);

		// text starts as the trimmed style text, and the type branches below may replace or adjust
		// it.
		String text = style.text.trim();
		String type = XmlUtils.getAttrOrDefault(node, "type", "String");

		// The type is matched case-insensitively, and anything other than Password, Integer or
		// Float gets plain text input.
		if (type.equalsIgnoreCase("Password")) {
			// Only prefixed text is decrypted, and a password without the prefix is shown as
			// given.
			if (TextEncryption.hasEscapePrefix(this.style.text)) {
				String possibleEncrypted = this.style.text;
				if (possibleEncrypted != null && !possibleEncrypted.isEmpty()) {
					if (!TextEncryption.hasEscapePrefix(possibleEncrypted)) {
						FileLog.error("XEncryption", "Error: Text does not start with encryption prefix");
					} else {
						try {
							String payload = TextEncryption.stripEscapePrefix(possibleEncrypted);
							// The AES key is the MD5 digest of TextEncryption.key and the IV is
							// TextEncryption.iv. The payload after the escape prefix is
							// Base64-decoded before decryption, and the marker prefix is removed
							// from the plaintext.
							Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
							cipher.init(
								Cipher.DECRYPT_MODE,
								new SecretKeySpec(MessageDigest.getInstance("MD5").digest(TextEncryption.key), "AES"),
								new IvParameterSpec(TextEncryption.iv)
							);
							byte[] decrypted = cipher.doFinal(Base64.decode(payload.getBytes(), Base64.DEFAULT));
							possibleEncrypted = TextEncryption.stripMarkerPrefix(new String(decrypted)).trim();
						}
						catch (NoSuchAlgorithmException ex) {
							// Each crypto failure is logged with its own message and sets the
							// value to null.
							FileLog.errorWithException("XEncryption", "No such algorithm AES", ex);
							possibleEncrypted = null;
						}
						catch (NoSuchPaddingException ex) {
							FileLog.errorWithException("XEncryption", "No such padding", ex);
							possibleEncrypted = null;
						}
						catch (InvalidKeyException ex) {
							FileLog.errorWithException(
								"XEncryption",
								"Invalid key (invalid encoding, wrong length, uninitialized, ...)", ex
							);
							possibleEncrypted = null;
						}
						catch (InvalidAlgorithmParameterException ex) {
							FileLog.errorWithException("XEncryption", "Invalid algorithm parameters for AES", ex);
							possibleEncrypted = null;
						}
						catch (IllegalBlockSizeException ex) {
							FileLog.errorWithException("XEncryption", "The length of data provided to a block cipher is incorrect", ex);
							possibleEncrypted = null;
						}
						catch (BadPaddingException ex) {
							FileLog.errorWithException(
								"XEncryption",
								"The input data is not padded properly.", ex
							);
							// The input data is not padded properly.
							possibleEncrypted = null;
						}
					}
				}
				// Text that could not be decrypted leaves the box empty.
				text = possibleEncrypted == null ? "" : possibleEncrypted.trim();
			}
			// The password variation masks the input, and getLabel tests this same flag to decide
			// whether to encrypt.
			editText.setInputType(InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		} else if (type.equalsIgnoreCase("Integer")) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (type.equalsIgnoreCase("Float")) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// dec defaults to -1 when absent, and the key listener gets it together with the
			// layout's decimal separator.
			int decimals = XmlUtils.getIntAttr(node, "dec", -1);
			editText.setKeyListener(new SignedNumberKeyListener(
				((LayoutManager) owner).decimalSeparator,
				decimals
			)
			);
			// Commas in the initial value become the layout's decimal separator: for example,
			// "3,5" is shown as "3.5" when the separator is '.'.
			if (!text.isEmpty()) {
				text = text.replace(',', ((LayoutManager) owner).decimalSeparator);
			}
		} else {
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		editText.setText(text, TextView.BufferType.EDITABLE);

		height = editText.getMeasuredHeight();

		// maxWidth is 250 scaled by the density scale; getMaxHeight returns it and getMinHeight
		// caps minWidth at it.
		maxWidth = ((LayoutManager) owner).densityScale.scaleExp(250);

		minWidth = ((LayoutManager) owner)
			.parseWidth(XmlUtils.getAttrOrDefault(node, "minWidth", ""));
	}

	@Override
	public View getView() {
		return editText;
	}

	@Override
	public boolean isExpanded() {
		// The field counts as expanded while it holds focus.
		return editText.hasFocus();
	}

	@Override
	public int getMinHeight() {
		// Clamps minWidth: a value of 10 or less gives 10 and a value above maxWidth gives
		// maxWidth. With maxWidth 250, minWidth 0 gives 10, 120 gives 120 and 400 gives 250.
		return (minWidth > 10) ? ((minWidth > maxWidth) ? maxWidth : minWidth) : 10;
	}

	@Override
	public int getMinWidth() {
		return height;
	}

	@Override
	public int getMaxWidth() {
		return height;
	}

	@Override
	public int getMaxHeight() {
		return maxWidth;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

	}

	@Override
	public String getLabel() {
		EditText edit = this.editText;
		String text = edit.getText().toString();
		// Encryption applies only to password fields, only while TextEncryption is enabled, and
		// only to text without the escape prefix, so a prefixed value is never encrypted a second
		// time.
		if ((edit.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 &&
			TextEncryption.enabled &&
			!TextEncryption.hasEscapePrefix(text)) {
			text = TextEncryption.encrypt(text, Boolean.TRUE);
		} else {
			text = edit.getText().toString();
		}
		return text;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only checkable fields send enter events, and only once, because enterSent stays true.
		// Returning false lets the EditText go on with its default handling of the action.
		if (style.checkable && !enterSent) {
			enterSent = true;
			final String value = getLabel();
			final String name = style.name;

			((LayoutManager) host).dispatchEvent(name, "enter", value);
		}
		return false;
	}

	@Override
	public TreeMap createFocusMap() {
		final String fv = getLabel();
		// A null map means the value still equals the style text. Otherwise txt holds the label,
		// which for password fields may be the encrypted form.
		if (!style.text.equals(fv)) {
			TreeMap map = new TreeMap();
			map.put("txt", getLabel());
			return map;
		} else {
			return null;
		}
	}
}
