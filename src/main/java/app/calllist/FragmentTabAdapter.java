package app.calllist;

import android.support.v4.app.l;
import android.support.v4.app.q;
import android.support.v4.app.t;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends t {

    /**
     * Parallel lists: index i of each belongs to the same entry. addFragment is the only writer,
     * so the two lists always have the same length.
     */
    private final List<l> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public FragmentTabAdapter(q fm) {
        super(fm);
    }

    @Override
    public int a() {
        return fragments.size();
    }
    @Override
    public int a(Object object) {
        // POSITION_NONE
        return -2;
    }
    @Override
    public l a(int position) {

        return fragments.get(position);
    }

    public void addFragment(l fragment, String title){
        fragments.add(fragment);
        titles.add(title);
    }
    @Override
    public CharSequence b(int position) {

        return titles.get(position);
    }
}
