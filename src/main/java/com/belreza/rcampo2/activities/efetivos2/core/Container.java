/*
 * Drives a step-by-step selection flow in which an ordered list of Content steps is shown one at a
 * time in a ViewAnimator, and each step's view is the child at the same index as in the list. All
 * steps must be added before initialize(), which rebuilds the children and loads the first step.
 * After that, next() and back() move between children with slide animations and forward step
 * events to the ContainerListener. Moving past the last child ends the flow through onFinish with
 * every step that was passed. The Menu given to setMenu is kept and handed to each step as it
 * becomes visible.
 */
package com.belreza.rcampo2.activities.efetivos2.core;

import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;

import java.util.ArrayList;
import java.util.List;

public abstract class Container {

    /**
     * Index i here must match child i of viewAnimator, because next() and back() look steps up by
     * the displayed child index.
     */
    private List<Content> contents = new ArrayList<>();
    private ViewAnimator viewAnimator;
    protected AppCompatActivity appCompatActivity;
    private Menu menu;
    private Animation sDip;
    private Animation sAppear;
    private Animation dAppear;
    private Animation dDip;
    private ContainerListener containerListener;

    /**
     * The four animations are loaded once and reused: next() pairs dDip out with sAppear in, and
     * back() pairs dAppear out with sDip in.
     */
    public Container(AppCompatActivity appCompatActivity, ViewAnimator viewAnimator, ContainerListener containerListener) {
        this.appCompatActivity = appCompatActivity;
        this.viewAnimator = viewAnimator;
        this.containerListener = containerListener;
        sDip = AnimationUtils.loadAnimation(appCompatActivity, R.anim.move_n100_0);
        sAppear = AnimationUtils.loadAnimation (appCompatActivity, R.anim.move_p100_0);
        dAppear = AnimationUtils.loadAnimation (appCompatActivity, R.anim.move_0_p100);
        dDip  = AnimationUtils.loadAnimation (appCompatActivity, R.anim.move_0_n100);
    }

    public void onFinish(List<Content> previous) { containerListener.onFinish(previous); }

    public void onLoad(Container container, Content content) {
        containerListener.onLoad(container, content);
    }

    public void onFetch(Container container, Content content) {
        containerListener.onFetch(container, content);
    }

    public ContainerListener getContainerListener() { return containerListener; }


    /**
     * Linking the step to this container lets its row clicks call next(). A step added after
     * initialize() does not get its view added.
     */
    public void add(Content content) {
        content.setContainer(this);
        this.contents.add(content);
    }

    public boolean next() {
        // previous holds every step up to and including the displayed one. With three steps and
        // child 2 displayed, index is 3, which equals the child count, so the flow finishes with
        // all three steps and false is returned.
        int index = viewAnimator.getDisplayedChild() + 1;
        List<Content> previous = new ArrayList<>();
        for (int i = 0; i< index; i++) previous.add(contents.get(i));

        if (index >= viewAnimator.getChildCount()) {
            onFinish(previous);
            return false;
        }

        Content content = contents.get(index);
        content.onNext(previous, menu);

        viewAnimator.setOutAnimation(dDip);
        viewAnimator.setInAnimation(sAppear);
        viewAnimator.setDisplayedChild(index);

        // A step that already holds exactly one record is selected at once; a step still loading
        // holds none. onSelect calls next() again, so a run of single-record steps is passed
        // through.
        if (content.records != null && content.records.size() == 1) content.onSelect(0, content.records.get(0), content.records);
        return true;
    }

    public boolean back() {
        int index = viewAnimator.getDisplayedChild();
        if (index <= 0) return false;
        // The step being left gets onBack so it can restore the earlier title. The earlier step is
        // not reloaded; it is only reported to the listener with the records it still holds.
        contents.get(index).onBack(menu);
        index--;
        Content content = contents.get(index);
        onLoad(this, content);
        onFetch(this, content);
        viewAnimator.setOutAnimation(dAppear);
        viewAnimator.setInAnimation(sDip);
        viewAnimator.setDisplayedChild(index);
        return true;
    }

    public void initialize() {
        viewAnimator.removeAllViews();
        // With no steps the animator is left empty and nothing is loaded.
        if (contents.size() == 0) return;

        for (Content content : contents) {
            View view = content.getView();
            viewAnimator.addView(view);
        }
        Content content = contents.get(0);
        content.setPesquisa(null);
        content.setPrevious(new ArrayList<>());
        content.onActionBar(menu);
        content.onLoad();
    }

    public void onMenuChange(Menu menu) {

    }

    public void setMenu(Menu menu) {
        // The displayed step fills the new menu before it is stored for later steps.
        int index = viewAnimator.getDisplayedChild();
        if (contents.size() > 0 && index >= 0) contents.get(index).onLoadMenuItem(appCompatActivity, menu);
        this.menu = menu;
    }
}
