/*
 * Builds a dialog with one text field and OK and Cancel buttons, and leaves what to do with the
 * text to subclasses through handleInput. create() rebinds the OK button once the dialog shows, so
 * OK runs onClick without AlertDialog's automatic dismiss. The dialog then closes only when
 * handleInput returns true. Cancel goes through dismissDialog, which subclasses may override.
 */
package com.lornevex.android.apps.lifering.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.groupdistress.R;

abstract public class TextInputDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {

    private final EditText inputField;

    public TextInputDialog( Context context, String title, String message ) {
        super( context );
        setTitle( title ).setMessage( message );
        inputField = new EditText( context );
        setView( inputField );
        setPositiveButton( LifeRingApplication.getInstance( ).getResources( ).getString( R.string.ok ), this );
        setNegativeButton( LifeRingApplication.getInstance( ).getResources( ).getString( R.string
                .cancel ), this );
        bindEnterKey( );
    }

    /**
     * Keys other than Enter return false and reach the field as normal. Enter is consumed on both
     * press and release, so no newline is typed.
     */
    private void bindEnterKey( ) {
        inputField.setOnKeyListener( new View.OnKeyListener( ) {
            @Override
            public boolean onKey( View view, int keyCode, KeyEvent keyEvent ) {
                // swallow the enter key
                return keyCode == KeyEvent.KEYCODE_ENTER;
            }
        } );
    }

    @Override
    public void onClick( DialogInterface dialogInterface, int button ) {
        if( button == DialogInterface.BUTTON_POSITIVE ) {
            boolean result = handleInput( inputField.getText( ).toString( ) );
            if( result ) {
                dialogInterface.dismiss( );
            }
        }
        else {
            // Reached for any button other than OK, which here is Cancel.
            dismissDialog( dialogInterface );
        }
    }

    @Override
    public AlertDialog create( ) {
        final AlertDialog dialog = super.create( );
        dialog.setOnShowListener( new DialogInterface.OnShowListener( ) {
            @Override
            public void onShow( DialogInterface shown ) {
                // getButton returns a button only after the dialog is shown, hence the show
                // listener. This listener replaces the dismissing one set by setPositiveButton.
                dialog.getButton( DialogInterface.BUTTON_POSITIVE ).setOnClickListener( new View.OnClickListener( ) {
                    @Override
                    public void onClick( View view ) {
                        TextInputDialog.this.onClick( dialog, DialogInterface.BUTTON_POSITIVE );
                    }
                } );
            }
        } );
        return dialog;
    }

    /**
     * Called with the field's text when OK is pressed. Return true to close the dialog, or false
     * to keep it open, for example so the user can correct bad input.
     */
    abstract public boolean handleInput( String input );

    public void dismissDialog( DialogInterface dialogInterface ) {
        dialogInterface.dismiss( );
    }
}
