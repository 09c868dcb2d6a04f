/*
 * Represents one drawer entry: a label, a drawable resource id, a visibility flag, and either a
 * target activity class or a Listener. A click runs the listener when one is set. Otherwise it
 * starts the target with CLEAR_TOP and TASK_ON_HOME and finishes the caller unless that caller is
 * Index. Subclasses override onClick(Activity) to build custom intents, then pass them to
 * onClick(Activity, Intent) so the same flags and finishing apply.
 */
package com.belreza.rcampo2.lib.ui.menusidebar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.belreza.rcampo2.lib.util.log.Logger;

public class MenuSideItem {
    public boolean       visible;
    public String        textLabel;
    public int           imageLabel;
    public Class         optionSelected;
    private Listener     listener;

    interface Listener {
        void on(Activity activity);
    }

    /**
     * A Listener fills only listener and leaves optionSelected null. Any other non-null value is
     * cast to Class, so a different type throws ClassCastException. null sets neither.
     */
    public MenuSideItem(Object optionSelected, String textLabel, int imageLabel, boolean visible) {
        if (optionSelected != null && optionSelected instanceof Listener)
            this.listener  = (Listener) optionSelected;
        else
        if (optionSelected != null)
            this.optionSelected  = (Class) optionSelected;

        this.textLabel = textLabel;
        this.imageLabel= imageLabel;
        this.visible   = visible;
    }

    /**
     * performClick lands here, so a subclass override replaces this default, which targets
     * optionSelected.
     */
    public boolean onClick(Activity activity) {
        if (this.listener != null) {
            this.listener.on(activity);
            return true;
        }
        else
            return onClick(activity, new Intent(activity, this.optionSelected));
    }

    public boolean onClick(Activity activity, Intent intent) {

        // The listener wins even when an explicit intent is passed.
        if (this.listener != null) {
            this.listener.on(activity);
            return true;
        }

        // Returns false without starting anything when either argument is null.
        if (activity == null || intent == null)
            return false;

        try {
            // Adds to whatever flags the caller set, such as the Tarefa entry's CLEAR_TOP. Index
            // is never finished here, matching the GoTo fallback.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            activity.startActivity(intent);
            if (!activity.getClass().getSimpleName().equalsIgnoreCase("Index"))
                activity.finish();
            return true;
        }
        catch(Exception e) {
            // A failed start is logged, and false is returned below.
            Logger.me(getClass(),"onClick", e.toString());
        }

        return false;
    }

    public boolean performClick(Activity activity) {
        // Delegates to onClick, so subclass overrides apply here as well.
        return this.onClick(activity);
    }

    public Drawable getDrawable(Context context) {
        try {
            // 0 means no icon and returns null. API 21 and later use Context.getDrawable; older
            // versions use Resources.getDrawable. A failed lookup is logged and also yields null.
            if (this.imageLabel == 0)
                return null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return context.getDrawable(this.imageLabel);
            else
                return context.getResources().getDrawable(this.imageLabel);
        }
        catch(Exception e) {
            Logger.me(getClass(), "getDrawable", e);
        }

        return null;
    }
    public String getText() {
        return this.textLabel;
    }

    public boolean isVisible() {
        return this.visible;
    }
}
