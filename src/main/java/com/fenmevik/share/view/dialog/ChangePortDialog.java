/*
 * A dialog for editing a port number, hosted in BaseDialog's content area. Callers seed it with
 * setDefaultPort before show, which writes that value into the field, caps input at five
 * characters and forces the keyboard up. getDefaultPort reads the field back, and accepted values
 * are stored as the new default, so _defaultPort is the state shared between setting, showing and
 * reading.
 */
package com.fenmevik.share.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenmevik.gomremote.R;

public class ChangePortDialog extends BaseDialog {

    Context _context = null;

    /**
     * Shown as "0" if setDefaultPort is never called before show.
     */
    int _defaultPort = 0;

    ChangePortView _changePortView = null;

    public ChangePortDialog(Context context) {
        super(context);
        _context = context;
        _changePortView = new ChangePortView(context);

        setMainView(_changePortView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static class Builder extends BaseBuilder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        protected BaseDialog createInstance(Context context) {
            return new ChangePortDialog(context);
        }
    }

    @Override
    public void show() {
        super.show();
        if (_changePortView != null) {
            // The field is refilled from _defaultPort on every show, discarding any text left from
            // an earlier showing.
            _changePortView.editTextPort.setText(Integer.toString(_defaultPort));
            InputFilter[] filters = new InputFilter[1];
            // Five characters fit 65535 but also allow 99999, which getDefaultPort then turns
            // away.
            filters[0] = new InputFilter.LengthFilter(5); // max:5
            _changePortView.editTextPort.setFilters(filters);
            showKeyboard();
        }

    }

    @Override
    public void dismiss() {
        if (_changePortView != null) {
            hideKeyboard();
        }
        super.dismiss();
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void hideKeyboard() {
        // The keyboard is hidden using the port field's window token, the dialog's own window.
        InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_changePortView.editTextPort.getWindowToken(), 0);

    }

    public void setDefaultPort(int defaultPort) {
        _defaultPort = defaultPort;
    }

    /**
     * Empty, non-numeric, non-positive text or a number above 65535 keeps the previous value. An
     * accepted value also becomes the new default. "8080" returns 8080.
     */
    public int getDefaultPort() {
        // A failed parse leaves 0, which the range check then turns away like any other
        // non-positive value.
        int port = 0;
        try {
            port = Integer.parseInt(_changePortView.editTextPort.getText().toString());
        } catch (NumberFormatException e) {
        }
        if (0 < port && port <= 65535) {
            _defaultPort = port;
        }

        return _defaultPort;
    }

    /**
     * Inflates the port layout and keeps a reference to its single text field.
     */
    class ChangePortView extends LinearLayout {

        public EditText editTextPort = null;

        public ChangePortView(Context context) {
            super(context);
            String infService = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(infService);
            layoutInflater.inflate(R.layout.dialog_change_port_view, this, true);

            editTextPort = (EditText) findViewById(R.id.editTextPort);
        }
    }
}
