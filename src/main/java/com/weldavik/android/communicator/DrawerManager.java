/*
 * Builds and runs the navigation drawer. The constructor installs the drawer layout as the host
 * activity's whole content view, and the rows shown depend on the Permission level passed to
 * setPermission. Taps and request() both go through select, which opens a URL, swaps the top
 * fragment in R.id.content, starts settings, or calls the abstract login and logout hooks a
 * subclass supplies. The adapter always holds the same list as mChoices, in the same order, so a
 * position in one is a position in the other.
 */
package com.weldavik.android.communicator;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public abstract class DrawerManager
        implements AdapterView.OnItemClickListener
{
    /**
     * This id is in none of the choice lists, so request(VERIFICATION) always returns false.
     */
    public static final int VERIFICATION = Integer.MIN_VALUE;

    /**
     * Each menu id is a string resource id that also serves as the row label: the adapter shows it
     * via setText(int), and select switches on it.
     */
    public static final int PASSCODES = R.string.passcodes;

    public static final int WELCOME = R.string.welcome;

    public static final int SETTINGS = R.string.settings;

    public static final int COMMUNITY = R.string.la_resistance_community;

    public static final int YOUTUBE = R.string.ingress_youtube_channel;

    public static final int LOGIN = R.string.login;

    public static final int LOGOUT = R.string.logout;

    /**
     * These lists are immutable; setPermission only swaps between them and copies one into the
     * adapter.
     */
    public static final List<Integer> UNAUTHENTICATED_CHOICES =
            ImmutableList.of(
                    WELCOME,
                    COMMUNITY,
                    YOUTUBE,
                    LOGIN );

    public static final List<Integer> AUTHENTICATED_CHOICES =
            ImmutableList.of(
                    WELCOME,
                    COMMUNITY,
                    YOUTUBE,
                    LOGOUT );

    public static final List<Integer> TRUSTED_CHOICES =
            ImmutableList.of(
                    WELCOME,
                    COMMUNITY,
                    YOUTUBE,
                    PASSCODES,
                    SETTINGS,
                    LOGOUT );

    private final Activity mHost;
    private final ArrayAdapter<Integer> mAdapter;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawer;

    /**
     * Set only by setPermission, which the constructor calls, so it is non-null after construction
     * and matches the adapter's order.
     */
    private List<Integer> mChoices;
    /**
     * Starting value for the compare in setPermission; the constructor's first call shows a
     * default page only if the new level is declared before UNAUTHENTICATED in Permission.
     */
    private Permission mPermission = Permission.UNAUTHENTICATED;

    public DrawerManager( final Activity host )
    {
        this( host, Permission.UNAUTHENTICATED );
    }

    public DrawerManager( final Activity host, final Permission permission )
    {
        mHost = host;
        mAdapter = new ResourceAdapter( host );

        // This replaces the host's whole content view, so the host's screens are shown as
        // fragments placed in R.id.content.
        host.setContentView( R.layout.drawer );
        mDrawer = (ListView)host.findViewById( R.id.drawer );
        mDrawerLayout = (DrawerLayout)host.findViewById( R.id.drawer_layout );
        mDrawerToggle = new ActionBarDrawerToggle(
                host,
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.open_drawer,
                R.string.close_drawer );

        // Registering the toggle as the drawer listener lets it follow the drawer opening and
        // closing; hosts reach it through getDrawerToggle.
        mDrawerLayout.setDrawerListener( mDrawerToggle );

        mDrawer.setAdapter( mAdapter );
        mDrawer.setOnItemClickListener( this );

        final ActionBar actionBar = host.getActionBar();

        // getActionBar returns null when the host's theme has no action bar, and then the home
        // button is left alone.
        if ( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeButtonEnabled( true );
        }

        // This runs last because it fills mAdapter, which must already be attached to mDrawer, and
        // it may commit a fragment.
        setPermission( permission );
    }

    @Override
    public void onItemClick(
            final AdapterView<?> adapterView, final View view,
            final int position, final long id )
    {
        select( position );
    }

    public ListAdapter getAdapter()
    {
        return mAdapter;
    }

    public ActionBarDrawerToggle getDrawerToggle()
    {
        return mDrawerToggle;
    }

    public Permission getPermission()
    {
        return mPermission;
    }

    /**
     * Trigger an item event if the item is present in the current menu.
     *
     * @param id Item string resource ID.
     *
     * @return True if an item was selected.
     */
    public boolean request( final int id )
    {
        // indexOf maps to an adapter row because the adapter was filled from mChoices in order.
        // For example, under TRUSTED, request(PASSCODES) finds index 3 and selects row 3. Under
        // AUTHENTICATED, it finds -1 and returns false without acting.
        final int option = mChoices.indexOf( id );
        final boolean hit;

        if ( option != -1 )
        {
            select( option );

            hit = true;
        }
        else
        {
            hit = false;
        }

        return hit;
    }

    public synchronized void setPermission( final Permission permission )
    {
        // A null permission is treated as UNAUTHENTICATED.
        final Permission viewState = permission == null
                ? Permission.UNAUTHENTICATED : permission;

        // compareTo follows enum declaration order. When the new level is declared before the
        // current one, that level's default page replaces the top fragment, unless it is already
        // shown.
        if ( mPermission.compareTo( viewState ) > 0 )
        {
            showDefault( viewState );
        }

        mPermission = viewState;

        // UNTRUSTED gets the same menu as AUTHENTICATED; only TRUSTED adds the passcode and
        // settings rows.
        switch( viewState )
        {
            case TRUSTED:
                mChoices = TRUSTED_CHOICES;
                break;

            case AUTHENTICATED:
            case UNTRUSTED:
                mChoices = AUTHENTICATED_CHOICES;
                break;

            case UNAUTHENTICATED:
                mChoices = UNAUTHENTICATED_CHOICES;
                break;
        }

        // Turning off auto-notify stops clear and addAll from each refreshing the list; the single
        // notifyDataSetChanged then redraws it once.
        mAdapter.setNotifyOnChange( false );
        mAdapter.clear();
        mAdapter.addAll( mChoices );
        mAdapter.notifyDataSetChanged();
    }

    public void showDefault( final Permission permission )
    {
        // Every level except TRUSTED lands on the welcome page; TRUSTED lands on the recent
        // passcodes list.
        switch( permission )
        {
            case UNAUTHENTICATED:
            case AUTHENTICATED:
            case UNTRUSTED:
                showWelcomeWebView();
                break;

            case TRUSTED:
                showPasscodes();
                break;
        }
    }

    public void showPasscodes()
    {
        final FragmentManager fragmentManager = mHost.getFragmentManager();

        final String tag = "top:passcodes";

        // If a fragment with this tag is already attached, nothing is committed, so repeated
        // selections do not rebuild it.
        if ( fragmentManager.findFragmentByTag( tag ) == null )
        {
            fragmentManager.beginTransaction()
                    .replace( R.id.content, new RecentPasscodesFragment(), tag )
                    .commit();
        }
    }

    public void showWelcomeWebView()
    {
        final FragmentManager fragmentManager = mHost.getFragmentManager();

        final String tag = "top:welcome";

        // Same tag guard as showPasscodes; the page shown loads Constant.WEBSITE_URL.
        if ( fragmentManager.findFragmentByTag( tag ) == null )
        {
            fragmentManager.beginTransaction()
                    .replace(
                            R.id.content,
                            WebViewFragment.of( Constant.WEBSITE_URL ),
                            tag )
                    .commit();
        }
    }

    // -------------------------------------------------------------------------
    //    VIRTUAL METHODS
    // -------------------------------------------------------------------------

    public abstract void requestLogin();

    /**
     * Both abstract hooks run from select when the LOGIN or LOGOUT row is chosen, and the drawer
     * is closed after the hook returns.
     */
    public abstract void requestLogout();

    // -------------------------------------------------------------------------
    //    IMPLEMENTATION
    // -------------------------------------------------------------------------

    private void select( final int position )
    {
        // The position is an adapter row; the Integer is unboxed by the switch, whose case labels
        // are the string resource ids above.
        final Integer option = mAdapter.getItem( position );

        switch( option )
        {
            case YOUTUBE:
                // External links are sent as ACTION_VIEW intents, for whichever installed app
                // handles the URL.
                mHost.startActivity( new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse( Constant.INGRESS_YOUTUBE_CHANNEL_URL ) ) );

                break;

            case COMMUNITY:
                mHost.startActivity( new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse( Constant.COMMUNITY_URL ) ) );

                break;

            case PASSCODES:
                showPasscodes();
                break;

            case WELCOME:
                showWelcomeWebView();
                break;

            case SETTINGS:
                mHost.startActivity( new Intent(
                        mHost, SettingsActivity.class ) );

                break;

            case LOGIN:
                requestLogin();
                break;

            case LOGOUT:
                requestLogout();
                break;

            // Ids outside this switch, such as VERIFICATION, are only logged; the row is still
            // checked and the drawer closed below.
            default:
                Log.w( Constant.TAG, "Unknown menu choice!" );
        }

        // This runs for every choice, including the ones that leave the screen, so the tapped row
        // stays highlighted when the user returns.
        mDrawer.setItemChecked( position, true );
        mDrawerLayout.closeDrawer( mDrawer );
    }

    private class ResourceAdapter
            extends ArrayAdapter<Integer>
    {
        private LayoutInflater mInflater;

        public ResourceAdapter( final Context context )
        {
            this( context, new ArrayList<Integer>() );
        }

        public ResourceAdapter( final Context context,
                                final List<Integer> resources )
        {
            super( context, R.layout.drawer_list_item, R.id.text, resources );

            mInflater = LayoutInflater.from( context );
        }

        /**
         * Reuses convertView when one is given and reads its cached Holder from the tag, so
         * findViewById runs only for newly inflated rows.
         */
        @Override
        public View getView(
                final int position, final View convertView,
                final ViewGroup parent )
        {
            final View content;

            final Holder holder;

            if ( convertView == null )
            {
                content = mInflater.inflate(
                        R.layout.drawer_list_item, null );

                holder = new Holder( (TextView)content.findViewById(
                        R.id.text ) );

                content.setTag( holder );
            }
            else
            {
                content = convertView;

                holder = (Holder)convertView.getTag();
            }

            // The item is a string resource id, so setText(int) shows the localized label rather
            // than the number.
            holder.text.setText( getItem( position ) );

            return content;
        }

        private class Holder
        {
            public final TextView text;

            public Holder( final TextView text )
            {
                this.text = text;
            }
        }
    }
}
