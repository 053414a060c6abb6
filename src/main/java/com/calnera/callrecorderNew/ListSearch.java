package com.calnera.callrecorderNew;

import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.Filterable;

/**
 * Filters a list by the text of the search item: typing or submitting filters it, collapsing the
 * item shows all again. list() is asked each time, since the screens replace their adapters.
 */
abstract class ListSearch implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    abstract Filterable list();

    void attach(MenuItem searchItem) {
        ((SearchView) searchItem.getActionView()).setOnQueryTextListener(this);
        searchItem.setOnActionExpandListener(this);
    }

    @Override
    public boolean onQueryTextChange(String text) {
        list().getFilter().filter(text);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        return onQueryTextChange(text);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return onQueryTextChange("");
    }
}
