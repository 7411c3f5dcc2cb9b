/*
 * Provides one MultipleRegisters_Fragment page per RegisterType and builds every page up front in
 * the constructor. Page titles come from each register type's text. The fragments list stays in
 * page order, and instantiateItem writes back whichever fragment the manager actually attaches, so
 * getFragment returns the live page.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.RegisterType;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.fragments.MultipleRegisters_Fragment;

import java.util.ArrayList;
import java.util.List;

public class MultipleRegisters_Pager_Adapter extends FragmentPagerAdapter
{
    /**
     * This list is static, so each new adapter replaces it for every instance, and getPageTitle
     * and getCount read whichever list was set last.
     */
    private static List<RegisterType> mLisRegisterTypes;
    private ArrayList<MultipleRegisters_Fragment> fragments;

    public MultipleRegisters_Pager_Adapter(FragmentManager fm, List<RegisterType> lisRegisterTypes)
    {
        super(fm);
        mLisRegisterTypes = lisRegisterTypes;
        this.fragments = new ArrayList<MultipleRegisters_Fragment>();
        int i = 0;
        for (RegisterType rt : lisRegisterTypes)
        {
            // i serves as both the page position and the index into the list; three register types
            // give fragments at indexes 0, 1 and 2.
            this.fragments.add(i, MultipleRegisters_Fragment.newInstance(i, mLisRegisterTypes.get(i)));
            i++;
        }
    }

    @Override
    public Fragment getItem(int position)
    {
        if (this.fragments.get(position) == null)
        {
            this.fragments.add(position, MultipleRegisters_Fragment.newInstance(position, mLisRegisterTypes.get(position)));
        }
        // Because the constructor fills one slot for each register type, a position below
        // getCount() always finds an entry here.
        return this.fragments.get(position);
    }

    /**
     * The fragment manager hands back a page it restored, after a rotation, instead of asking
     * getItem; that is the fragment this page shows, so it replaces the one built here.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        MultipleRegisters_Fragment fragment = (MultipleRegisters_Fragment) super.instantiateItem(container, position);
        this.fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return mLisRegisterTypes.get(position).getText();
    }

    @Override
    public int getCount() {return mLisRegisterTypes.size();}

    public MultipleRegisters_Fragment getFragment(int key)
    {
        // Returns null when the key is past the built pages; for example, key 3 with three pages
        // returns null.
        if(this.fragments.size() > key)
        {
            return this.fragments.get(key);
        }
        return null;
    }


}
