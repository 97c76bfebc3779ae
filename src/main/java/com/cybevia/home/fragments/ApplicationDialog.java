/*
 * Shows an editor for one launcher entry, where the user can rename it, mark it as a favorite,
 * choose a new icon or start an uninstall. setApp must run before the dialog is created, since
 * onCreateDialog reads app and the label that setApp loads from DBHelper. Clicks on the top-level
 * views of the layout arrive in onClick. OK calls save, which writes the favorite flag and label
 * to DBHelper, hands a picked icon to the DialogListener and then asks for the entry to be
 * refreshed. The icon picker's answer comes back through onActivityResult and is held in newIcon
 * until save.
 */
package com.cybevia.home.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevia.home.R;
import com.cybevia.home.activities.IconPicker;
import com.cybevia.home.activities.Launcher3;
import com.cybevia.home.handlers.Colors;
import com.cybevia.home.handlers.DBHelper;
import com.cybevia.home.handlers.L;
import com.cybevia.home.handlers.Prefs;
import com.cybevia.home.handlers.Tools;
import com.cybevia.home.objects.Application;

import java.io.IOException;
import java.io.InputStream;

public class ApplicationDialog extends DialogFragment implements View.OnClickListener {
	public static final int SELECT_ICON = 1309;

	public interface DialogListener {
		void launchApplication(Application app);
		void uninstallApp(Application app);
		void setIcon(Bitmap icon, Application app);
		void updateApp(Application app);
		void displayDialog(Application app);
        void restartApp();
    }

	DialogListener dialogListener;

	CheckBox favoriteSwitch;
    EditText label;
	ImageButton icon;
	ViewGroup layout;

	Activity activity;
	Application app;
	int colorHighlight;
	LayoutInflater layoutInflater;
	Bitmap newIcon;
	boolean setFavorite;
	String originalLabel;
	
	public void setApp(Application app, Activity a, DialogListener dl) {
		this.dialogListener = dl;
		this.app = app;
		this.activity = a;
		L.i("Opening dialog for " + app.getPackageName() + "|" + app.getClassName());
		// originalLabel is the stored custom label; save compares the edited text against it to
		// decide whether the label changed.
		originalLabel = new DBHelper(a).checkLabelFor(app);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		layoutInflater = getActivity().getLayoutInflater();
		layout = (ViewGroup) layoutInflater.inflate(R.layout.fragment_applicationinfo, null);
        label = (EditText) layout.findViewById(R.id.etLabel);
        icon = (ImageButton) layout.findViewById(R.id.ibIcon);
		favoriteSwitch = (CheckBox) layout.findViewById(R.id.cbFavorite);
        favoriteSwitch.setChecked(new DBHelper(getActivity()).checkIfFavorite(app));

		// Only direct children of the inflated root get this listener, so a view handled in
		// onClick must sit at the top level of fragment_applicationinfo.
		for (int i=0; i<layout.getChildCount(); i++){
			View v = layout.getChildAt(i);
			v.setOnClickListener(this);
		}
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(layout);
        builder.setTitle(app.getDefaultLabel());
        int w = (int) Tools.dpToPx(55, getActivity());

        // The cast requires the app's icon to be a BitmapDrawable; the preview is scaled to a 55
        // dp square.
        Bitmap ic = Tools.getResizedBitmap(((BitmapDrawable) app.getIcon()).getBitmap(), w, w);
        icon.setImageBitmap(ic);
        // The field holds the custom label and the hint holds the app's own label, so an empty
        // field still shows the original name.
        label.setText(originalLabel);
        label.setHint(app.getOrigLabel());
		// setupColors works on the shown dialog, whose title views it looks up by id.
		Dialog d = builder.show();

		setupColors(d);
		return d;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		hideKeyboard();
		super.onCancel(dialog);
	}

	@Override
	public void dismiss() {
		hideKeyboard();
		super.dismiss();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ADJUST_PAN moves the window up when the keyboard opens for the label field, instead of
		// resizing it.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void save() {
		boolean labelChanged;

		// setFavorite becomes true once the checkbox has been clicked; the database is written
		// only when the box then differs from the app's current favorite state.
		if (setFavorite && (favoriteSwitch.isChecked()!=app.getFavorite())) {
            new DBHelper(activity).setFavorite(app, favoriteSwitch.isChecked());
			if(favoriteSwitch.isChecked()) {
				Toast.makeText(activity, getActivity().getResources().getString(R.string.favoriteset), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, getActivity().getResources().getString(R.string.favoriteremoved), Toast.LENGTH_LONG).show();
			}
		}

		// If originalLabel is null, equals returns false, so any text, even an empty one, is saved
		// as a new label.
		labelChanged = !label.getText().toString().equals(originalLabel);
		if (labelChanged) {

			new DBHelper(activity).setLabel(app, label.getText().toString());
		}
		if (newIcon!=null) {
			dialogListener.setIcon(newIcon, app);
		}
		// A refresh is requested after any click on the checkbox, even one that leaves it
		// unchanged. Without a listener, the activity must be a Launcher3 for the cast to succeed.
		if (setFavorite || labelChanged) {
			if(dialogListener !=null) {
				dialogListener.updateApp(app);
			} else {
				((Launcher3)activity).forceUpdate(app);
			}
		}
	}

	public void setupColors(Dialog d) {
		colorHighlight = Colors.getColor(new Prefs(getActivity()).getColorTheme());
		label.getBackground().setColorFilter(colorHighlight, PorterDuff.Mode.SRC_ATOP);
		// Below API 21 the platform title divider and title text are tinted too; both are found by
		// name and skipped when the id is not present.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
			int resourceId = getResources().getIdentifier("titleDivider", "id", "android");
			View titleDivider = d.findViewById(resourceId);
			if (titleDivider != null) {
				titleDivider.setBackgroundColor(colorHighlight);
			}
			int textViewId = getResources().getIdentifier("android:id/alertTitle", null, null);
			TextView tv = (TextView) d.findViewById(textViewId);
			if (tv != null) {
				tv.setTextColor(colorHighlight);
			}
		}
	}

	public void openPicker() {
		Intent iconPickerIntent = new Intent(getActivity(), IconPicker.class);
		
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// Tell the picker which app the icon is for
		iconPickerIntent.putExtra(IconPicker.EXTRA_APPLICATION, app.getPackageName());
		iconPickerIntent.putExtra(IconPicker.EXTRA_ACTIVITY, app.getClassName());
		// The result arrives in onActivityResult under SELECT_ICON.
		startActivityForResult(iconPickerIntent, SELECT_ICON);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibIcon:
			openPicker();
			break;
		// dismiss also hides the keyboard through the override above.
		case R.id.btnOK:
			save();
			dismiss();
			break;
		case R.id.cbFavorite:
			setFavorite=true;
			break;
		case R.id.btnCancel:
			dismiss();
			break;
		case R.id.btnUninstall:
			dismiss();
			dialogListener.uninstallApp(app);
			break;
		}
	}

	public void hideKeyboard() {
		View view;
		// Once the dialog is gone, focus is taken from the hosting activity instead; with no
		// focused view there is no keyboard to close.
		if (getDialog()!=null) {
			view = getDialog().getCurrentFocus();
		} else {
			view = getActivity().getCurrentFocus();
		}
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SELECT_ICON && resultCode == Activity.RESULT_OK) {
			
		    // A result with no image URI resets the entry to its stock icon at once: the stored
		    // custom icon is cleared, the preview redrawn and the listener told, without waiting
		    // for OK.
		    if (data.getData() == null) {
		    	app.setCustomIcon(new DBHelper(getActivity()), null);
		    	icon.setImageDrawable(app.getIcon());
	    		newIcon=null;
				dialogListener.updateApp(app);
            } else {
                try (InputStream i = getActivity().getContentResolver().openInputStream(data.getData())) {
                    // The image is decoded at full size, and the stream is closed after. When it
                    // cannot be opened, the preview and newIcon stay unchanged.
                    Bitmap b = BitmapFactory.decodeStream(i);
                    icon.setImageBitmap(b);
                    newIcon = b;
                } catch (IOException e) {
                    e.printStackTrace();
                }
			}			
		}
	}
}
