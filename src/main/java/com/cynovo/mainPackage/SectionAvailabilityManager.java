package com.cynovo.mainPackage;

import android.content.Context;
import android.graphics.BitmapFactory;

/**
 * Builds the navigation drawer from boolean resources: three fixed entries plus one for each
 * optional section whose flag is true.
 */
public class SectionAvailabilityManager {
    /* Storage of the app */
    Storage store = Storage.getInstance();
    /* Context needed to access resources and the local Storage */
    Context ctx;


    /**
     * Every availability check and storage read goes through this context, so it has to stay valid
     * for as long as the manager is used.
     */
    public SectionAvailabilityManager(Context ctx){
        this.ctx = ctx;
    }

    /** This method return how many sections are available to be implemented in the navigation drawer. */
    public int howManySectionsAvailable(){
        /* Three is the number of sections that are mandatory: HOME, SETTINGS and
        * PROFILE BAR */
        int count = 3;
        /* Adding last album section if available */
        if (lastAlbumAvailable()) count++;
        // This list of checks must match the conditions in getDrawerItems one for one, or the
        // array is sized wrong. With all ten flags true the drawer has 13 entries; with none it
        // has 3.
        if (newsAvailable()) count++;
        if (tourAvailable()) count++;
        if (discoAvailable()) count++;
        if (videoAvailable()) count++;
        if (chatAvailable()) count++;
        if (myMusicAvailable()) count++;
        if (bioAvailable()) count++;
        if (linksAvailable()) count++;
        if (playerAvailable()) count++;
        return count;
    }


    /** This method create the DrawerItem array to be passed to the adapter.
     * Considering the sections that are available to the user, should be included or not into the
     * drawer */
    public DrawerItem[] getDrawerItems(){
        // The next free slot. Slots 0 and 1 always hold the profile bar and home.
        int key = 2;
        /* retrieving the size of drawer items */
        DrawerItem[] drawerItems = new DrawerItem[howManySectionsAvailable()];
        /* putting the first 2 items of the drawer: the profile bar and the home section */
        drawerItems[0] = new DrawerItem(DrawerItemClass.AVATAR,store.getUserName(ctx),
                BitmapFactory.decodeResource(ctx.getResources(),R.drawable.silh),
                0,0);
        // The type is AVATAR only for the profile bar and MENU for every other entry. The last
        // argument is a fixed number per section (home 1, sections 2 to 11, settings 12) and does
        // not depend on the slot the entry lands in.
        drawerItems[1] = new DrawerItem(DrawerItemClass.MENU,ctx.getResources()
                .getString(R.string.home),
                null,
                R.drawable.home_icon,
                1);
        // The order of these blocks is the order of the sections in the drawer.
        if(lastAlbumAvailable()) {
            drawerItems[key] = new DrawerItem(DrawerItemClass.MENU,store.getLastAlbumTitle(ctx),
                    null,
                    R.drawable.icona_essenza,
                    2);
            key++;
        }
        if(newsAvailable()){
            drawerItems[key] = new DrawerItem(DrawerItemClass.MENU,ctx.getResources()
                    .getString(R.string.news),
                    null,
                    R.drawable.icona_news,
                    3);
            key++;
        }
        if(tourAvailable()){
            drawerItems[key] = new DrawerItem(DrawerItemClass.MENU,ctx.getResources()
                    .getString(R.string.tour),
                    null,
                    R.drawable.icona_tour,
                    4);
            key++;
        }
        if(discoAvailable()){
            drawerItems[key] = new DrawerItem(DrawerItemClass.MENU,ctx.getResources()
                    .getString(R.string.discografia),
                    null,
                    R.drawable.icona_discografia,
                    5);
            key++;
        }
        if(videoAvailable()){
            drawerItems[key] = new DrawerItem(DrawerItemClass.MENU,ctx.getResources()
                    .getString(R.string.video),
                    null,
                    R.drawable.icona_video,
                    6);
            key++;
        }
        if(chatAvailable()){
            drawerItems[key] = new DrawerItem(DrawerItemClass.MENU,ctx.getResources()
                    .getString(R.string.chat),
                    null,
                    R.drawable.icona_chat,
                    7);
            key++;
        }
        if(myMusicAvailable()){
            drawerItems[key] = new DrawerItem(DrawerItemClass.MENU,ctx.getResources()
                    .getString(R.string.mia_musica),
                    null,
                    R.drawable.icona_mia_musica,
                    8);
            key++;
        }
        if(bioAvailable()){
            drawerItems[key] = new DrawerItem(DrawerItemClass.MENU,ctx.getResources()
                    .getString(R.string.biografia),
                    null,
                    R.drawable.icona_biografia,
                    9);
            key++;
        }
        if(linksAvailable()){
            drawerItems[key] = new DrawerItem(DrawerItemClass.MENU,ctx.getResources()
                    .getString(R.string.links),
                    null,
                    R.drawable.icona_link,
                    10);
            key++;
        }

        if (playerAvailable()){
            drawerItems[key] = new DrawerItem(DrawerItemClass.MENU,ctx.getResources()
            .getString(R.string.radio),
                    null,
                    R.drawable.icona_radio,
                    11);
            key++;
        }

        // Settings always takes the last slot. When no optional section is available, key is still
        // 2 and the array length is 3.
        drawerItems[key] = new DrawerItem(DrawerItemClass.MENU,ctx.getResources()
                .getString(R.string.settings),
                null,
                R.drawable.icona_settings,
                12);
        return drawerItems;
    }

    /** Methods to access the availability of the section
     * */
    private boolean lastAlbumAvailable(){
        return getBoolRes(R.bool.last_album_available);
    }
    private boolean newsAvailable(){
        return getBoolRes(R.bool.news_available);
    }
    private boolean tourAvailable(){
        return getBoolRes(R.bool.tour_available);
    }
    private boolean discoAvailable(){
        return getBoolRes(R.bool.disco_available);
    }
    private boolean videoAvailable(){
        return getBoolRes(R.bool.video_available);
    }
    private boolean chatAvailable(){
        return getBoolRes(R.bool.chat_available);
    }
    private boolean myMusicAvailable(){
        return getBoolRes(R.bool.my_music_available);
    }
    private boolean bioAvailable(){
        return getBoolRes(R.bool.bio_available);
    }
    private boolean linksAvailable(){
        return getBoolRes(R.bool.link_available);
    }

    private boolean playerAvailable(){return getBoolRes(R.bool.player_available);}

    /** This method return the boolean stored into the resources
     * @param resID is the id of the boolean in the resources file
     * @return the boolean, true if it can't be read */
    private boolean getBoolRes(int resID){
        // The default is true, so a flag that cannot be read shows its section. The exception is
        // swallowed.
        boolean b = true;
        try{
            b = ctx.getResources().getBoolean(resID);
        }catch (Exception e){}
        return b;
    }



}
