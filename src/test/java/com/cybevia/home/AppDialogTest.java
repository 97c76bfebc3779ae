package com.cybevia.home;

import static com.cybevia.home.Screens.home;
import static com.cybevia.home.Screens.labels;
import static com.cybevia.home.Screens.list;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybevia.home.activities.IconPicker;
import com.cybevia.home.activities.Launcher3;
import com.cybevia.home.adapter.RecyclerAdapter;
import com.cybevia.home.handlers.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppDialogTest {
    Application app = RuntimeEnvironment.getApplication();
    Launcher3 launcher;

    @Before
    public void startHome() {
        StandIns.pauseBackground();
        StandIns.installApps();
        StandIns.installIconPack();
        launcher = home().get();
    }

    /**
     * Long-presses the row of All apps and returns the app dialog that opens.
     */
    private Dialog dialogFor(int position) {
        Screens.longPress(list(launcher, 1), position);
        String packageName = ((RecyclerAdapter) list(launcher, 1).getAdapter()).get(position).getPackageName();
        return ((DialogFragment) launcher.getSupportFragmentManager().findFragmentByTag(packageName)).getDialog();
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Screens.idle();
    }

    @Test
    public void renameIsStoredAndSortedAndAnEmptyNameBringsTheOriginalBack() {
        Dialog dialog = dialogFor(2);
        ((EditText) dialog.findViewById(R.id.etLabel)).setText("Agenda");
        click(dialog, R.id.btnOK);

        assertFalse(dialog.isShowing());
        assertEquals(asList("Agenda", "camera", "Mail", "Settings"), labels(list(launcher, 1)));
        assertEquals("Agenda", new DBHelper(app).checkLabelFor(
                ((RecyclerAdapter) list(launcher, 1).getAdapter()).get(0)));

        dialog = dialogFor(0);
        ((EditText) dialog.findViewById(R.id.etLabel)).setText("");
        click(dialog, R.id.btnOK);
        assertEquals(asList("camera", "Mail", "Notes", "Settings"), labels(list(launcher, 1)));
    }

    @Test
    public void favouriteOnAndOffFollowsInTheFavouritesTabWithAToast() {
        Dialog dialog = dialogFor(1);
        click(dialog, R.id.cbFavorite);
        click(dialog, R.id.btnOK);
        assertEquals(asList("Mail", "Settings"), labels(list(launcher, 0)));
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());

        dialog = dialogFor(1);
        click(dialog, R.id.cbFavorite);
        click(dialog, R.id.btnOK);
        assertEquals(asList("Settings"), labels(list(launcher, 0)));
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uninstallOpensTheSystemScreenAndCancelChangesNothing() {
        Dialog dialog = dialogFor(1);
        ((EditText) dialog.findViewById(R.id.etLabel)).setText("Post");
        click(dialog, R.id.btnCancel);
        assertFalse(dialog.isShowing());
        assertEquals(asList("camera", "Mail", "Notes", "Settings"), labels(list(launcher, 1)));

        click(dialogFor(1), R.id.btnUninstall);
        Intent uninstall = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals(Uri.parse("package:stub.app.mail"), uninstall.getData());
    }

    @Test
    public void aPickedIconIsStoredAndShownAndTheResetButtonBringsTheDefaultBack() {
        com.cybevia.home.objects.Application mail = ((RecyclerAdapter) list(launcher, 1).getAdapter()).get(1);
        Drawable original = mail.getIcon();
        Dialog dialog = dialogFor(1);
        click(dialog, R.id.ibIcon);
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(new ComponentName(app, IconPicker.class), request.intent.getComponent());
        IconPicker picker = openPicker(request.intent);
        RecyclerView icons = picker.findViewById(R.id.rvList);
        assertEquals(4, icons.getAdapter().getItemCount());

        Screens.tap(icons, 0);
        answer(request, picker);
        click(dialog, R.id.btnOK);

        assertNotNull(new DBHelper(app).getBitmapFor("stub.app.mail", "stub.app.mail.Main"));
        assertNotSame(original, mail.getIcon());
        assertSame(mail.getIcon(), ((ImageView) list(launcher, 1).getChildAt(1).findViewById(R.id.ivIcon)).getDrawable());

        dialog = dialogFor(1);
        click(dialog, R.id.ibIcon);
        request = shadowOf(launcher).getNextStartedActivityForResult();
        picker = openPicker(request.intent);
        View reset = picker.findViewById(R.id.ibThemed);
        assertEquals(View.VISIBLE, reset.getVisibility());
        reset.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answer(request, picker);

        assertNull(new DBHelper(app).getBitmapFor("stub.app.mail", "stub.app.mail.Main"));
        assertSame(original, mail.getIcon());
        assertSame(original, ((ImageButton) dialog.findViewById(R.id.ibIcon)).getDrawable());
    }

    private IconPicker openPicker(Intent intent) {
        IconPicker picker = Robolectric.buildActivity(IconPicker.class, intent).setup().get();
        StandIns.settle();
        return picker;
    }

    private void answer(ShadowActivity.IntentForResult request, Activity picker) {
        Screens.idle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Screens.idle();
    }

    private Intent pickerForNotes() {
        return new Intent(app, IconPicker.class)
                .putExtra(IconPicker.EXTRA_APPLICATION, "stub.app.notes").putExtra(IconPicker.EXTRA_ACTIVITY, "stub.app.notes.Main");
    }

    @Test
    public void eachIconPackHasATabListingItsIconsAndATapPicksOne() {
        // A picker left while its icons still load.
        Robolectric.buildActivity(IconPicker.class, pickerForNotes()).setup().pause().stop().destroy();
        ActivityController<IconPicker> controller = Robolectric.buildActivity(IconPicker.class, pickerForNotes()).setup();
        StandIns.settle();
        // Turned to landscape, it keeps its pages and their listener.
        RuntimeEnvironment.setQualifiers("+land");
        IconPicker picker = controller.configurationChange().get();
        ViewGroup strip = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.tabs)).getChildAt(0);
        TextView packTab = (TextView) strip.getChildAt(1);
        assertEquals("Default", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Stand-in icon pack", packTab.getText().toString());

        packTab.performClick();
        Screens.idle();
        assertEquals(1, ((ViewPager) picker.findViewById(R.id.vpView)).getCurrentItem());
        assertTrue(packTab.isSelected());
        RecyclerView packIcons = ((ViewGroup) ((ViewPager) picker.findViewById(R.id.vpView)).getChildAt(1)).findViewById(R.id.rvLauncher);
        assertEquals(2, packIcons.getAdapter().getItemCount());

        Screens.tap(packIcons, 1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertNotNull(shadowOf(picker).getResultIntent().getData());
    }

    @Test
    @Config(qualifiers = "w60dp")
    public void aPickerNarrowerThanOneIconListsThemInOneColumn() {
        RecyclerView icons = openPicker(pickerForNotes()).findViewById(R.id.rvList);
        assertEquals(1, ((GridLayoutManager) icons.getLayoutManager()).getSpanCount());
    }
}
