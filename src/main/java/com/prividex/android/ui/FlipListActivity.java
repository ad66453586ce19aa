/*
 * Base list activity that installs a FlipInflaterFactory on its layout inflater in onCreate, or
 * FlipInflaterFactory16 on Android 1.6 and later, so layouts inflated afterwards get the app's
 * custom views. Transfer progress indicators are attached after creation and detached on destroy.
 * The options menu is delegated to the shared MainMenuController. Context menus are replaced by a
 * FlipContextMenu that subclasses fill in onPrepareContextMenu and that is shown on a later
 * handler turn.
 */
package com.prividex.android.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.widgets.FlipContextMenu;
import com.prividex.android.widgets.MainMenuController;
import com.prividex.android.widgets.TransferProgressIndicators;

public class FlipListActivity extends ListActivity {
    private static final boolean USE_CONTEXT_MENU_ICONS = true;
    TransferProgressIndicators progressIndicators_ = new TransferProgressIndicators();
    FlipContextMenu contextMenu_ = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        // LayoutInflater accepts a factory only once, so an inflater that already has one keeps
        // it.
        if (inflater.getFactory() == null) {
            LayoutInflater.Factory factory;
            if (MiscUtils.getAndroidVersion() >= MiscUtils.VERSION_OS_1_6) {
                factory = new FlipInflaterFactory16(inflater, new Handler());
            }
            else {
                factory = new FlipInflaterFactory(inflater, new Handler());
            }
            inflater.setFactory(factory);
        }
        
    }

    @Override
   protected void onPostCreate (Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        progressIndicators_.attach(this);
        IntentUtils.handleExternalIntents(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressIndicators_.detach();
    }

    public void refresh() {}
    public void refreshItems() {}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return MainMenuController.getInstance(this).onCreateOptionsMenu(this, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MainMenuController.getInstance(this).onOptionsItemSelected(this, item);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (USE_CONTEXT_MENU_ICONS) {
            // While a menu is still held, no new one is created and onPrepareContextMenu below
            // receives the existing menu.
            if (contextMenu_ == null) {    
                contextMenu_ = new FlipContextMenu(this, menuInfo) {
                    @Override
                    protected void onStop() {
                        super.onStop();
                        contextMenu_ = null;
                    }
                };
            
                // Showing is posted so it runs after onPrepareContextMenu below has filled the
                // menu; an empty menu is dropped instead of shown.
                new Handler().post(new Runnable() {
                    public void run() {
                        if (contextMenu_.hasVisibleItems()) {
                            contextMenu_.show();
                        }
                        else {
                            contextMenu_ = null;
                        }
                    }
                });
            }
        }
        
        onPrepareContextMenu(contextMenu_, v, menuInfo);
    }

    /**
     * Subclasses add their items here; menu is contextMenu_, not the framework menu passed to
     * onCreateContextMenu.
     */
    public void onPrepareContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    }

}
