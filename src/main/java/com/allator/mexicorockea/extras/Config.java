/*
 * Holds app-wide constants (server URLs, API paths, list keys, cache durations, broadcast action
 * strings) next to mutable static state that the player and screens share. The playback queue and
 * position live in static fields, and when they are empty or unset they are read back from the
 * TinyDB store that getPreference creates on first use from the application context.
 * getCurrentPosition calls getCurrentData, so the queue is restored before the position is checked
 * against its size.
 */
package com.allator.mexicorockea.extras;

import android.content.Intent;

import com.allator.mexicorockea.MainApplication;
import com.allator.mexicorockea.Pojo.Artist;
import com.allator.mexicorockea.Pojo.Song;

import java.util.ArrayList;

public class Config {

    //ID DEL SERVER
    public static final String DOMAIN = "http://www.musicsite.example";
    public static final String BASENAME = "mexicorockea";
    public static final String SERVER = "musicsite.example";
    public static final String CDN_DOMAIN = "http://cdn.musicsite.example/artists/";
    /**
     * BASE_URL ends with a slash, so CACHE_VERSION appends "vcache.admin" with no separator of its
     * own.
     */
    public static final String BASE_URL = "http://api.musicsite.example/";

    /**
     * Evaluates to "com.allator.mexicorockea.". The service actions and notification actions
     * below are built from the same prefix, so a change to BASENAME renames every action string.
     */
    public static final String BASE_PACKAGE_NAME = ("com.allator." +BASENAME+".");

    //CONEXIONES A LA PLATAFORMA
    public static final String CACHE_VERSION = BASE_URL + "vcache.admin";
    /**
     * Relative paths that each begin with a slash, unlike the suffix used in CACHE_VERSION.
     */
    public static final String UPGRADE_URL = "/upgrade.admin";
    public static final String ARTIST_URL = "/artist.json";

    // Api
    public static final String TOP_ARTISTS_URL = "/artists.json";
    public static final String ALBUMS_URL = "/albums.json";
    public static final String FULL_SEARCH = "/full-search.json";
    public static final String TOP_PLAYLISTS_URL = "/playlist.json";
    public static final String TOP_GENRES_URL = "/genres.json";
    public static final String TOP_SONGS_URL = "/top.json";

    public static final String SONG_DETAIL_URL = "/song-detail.json";
    public static final String ALBUMS_DETAIL_URL = "/album-songs.json";
    public static final String ARTISTS_DETAIL_URL = "/artist-songs.json";
    public static final String PLAYLIST_DETAIL_URL = "/playlist-songs.json";
    public static final String GENRE_ARTISTS_SONGS_URL = "/genre-artists-songs.json";


    public static final String TOP_ARTISTS = "/artists-top.json";


    //MODELS / DATA EN COMUN
    public static final String ARTIST = "ARTIST";
    public static final String ALBUM = "ALBUM";
    public static final String MYPLAYLIST = "MY_PLAYLIST";
    public static final String MYPLAYLIST_SONG  = "MY_PLAYLIST_SONG";
    public static final String GENRE = "GENRE";
    public static final String PLAYLIST = "PLAYLIST";
    public static final String RECOMMENDED = "RECOMMENDED";
    public static final String HOME="HOME";
    public static final String OTHER="OTHER";
    public static final String SEARCH="SEARCH";

    /**
     * Shared mutable statics that start as null until some screen assigns them.
     */
    public static  Artist CURRENT_ARTIST;
    public static  String CURRENT_FRAGMENT;

    //KEYS DE LAS LISTAS
    public static final String GENRE_LIST="GENRE_LIST";
    public static final String ARTIST_FAVORITE="ARTIST_FAVORITE";
    public static final String TOP_SONG_LIST="TOP_SONG_LIST";
    public static final String MORE_APP_LIST="MORE_APP_LIST";
    public static final String LIST_OTHERS_1="LIST_OTHERS_1";
    public static final String INDEX_ADS_LIST="INDEX_ADS_LIST ";
    public static final String ARTIST_SONG_LIST="ARTIST_SONG_LIST";
    public static final String ARTIST_ALBUMS_LIST="ARTIST_ALBUMS_LIST";


    //DURACION DEL CACH
    public static final String CacheName = "mexicorockea.com_CacheMN";
    /**
     * Computes to 360; the unit is set by whatever code reads it.
     */
    public static final int cacheMinDurationList = 60*6;
    public static final String CacheExpireList = "mexicorockea.com_CacheExpire_List";
    public static final String CacheExpireInterstitial = "mexicorockea.com_CacheExpire";
    public static final int cacheDurationInterstitial = 13;


    public static final int intervalAdOwnMin = 240;
    public static final int intervalAdOwnMinWhenExit = 240;
    public static final String INTERVAL_ADS_OWN = "ITV_ADS_OWN";
    public static final String INTERVAL_ADS_OWN_WHEN_EXIT = "ITV_ADS_OWN_EXIT";


    public static final int timeToLoadInterstitial = 2000; //MILISEGUNDOS


    // DPI DEL DISPOSITIVO
    public static final int MinWidthDevice = 480;
    /**
     * Stay at 0 until assigned, so any code that reads them earlier sees zero.
     */
    public static int deviceWidth=0;
    public static int deviceHeight=0;
    public static int deviceDensityDpi=0;
    public static  int imageToLoad=2;


    //CONFIGURACION DEL REPROD
    public static  ArrayList<Song> mCurrentData = new ArrayList<>(); //DATA DEL REPRO
    /**
     * -1 means the position is not yet known, so getCurrentPosition reads the saved one on first
     * use.
     */
    public static  int mCurrentPosition=-1;
    public static  String mCurrentId="";
    public static  boolean ShowInterstitial=false;
    public static  boolean GetExpireList=false;


    //KEYS DESDE NOTIFICACION
    public static String SHOWBIGPLAYER = "showbigplayer";



    public static  boolean playerServiceStarted = false;
    public static  boolean playerShufleActive = false;
    /**
     * Preference keys for saved player state; getCurrentData and getCurrentPosition read
     * PLAYER_CURRENT_DATA and PLAYER_CURRENT_POSITION.
     */
    public static final String PLAYER_LIST = "player_list";
    public static final String PLAYER_CURRENT_INDEX = "player_current_index";
    public static final String PLAYER_CURRENT_MILLISECONDS = "player_current_time";
    public static final String PLAYER_CURRENT_POSITION = "player_current_position";
    public static final String PLAYER_CURRENT_DATA = "player_current_data";
    public static final String PLAYER_START_AT_SECONDS = "player_start_at_seconds";



    //--RECEIVER SERVER  DESDE APP HACIA EL SERVICE
    public static final String PLAYER_BASE_SERVICE = "com.allator."+BASENAME+".";
    /**
     * For example, PLAYER_SERVICE_UPDATE becomes "com.allator.mexicorockea.UPDATE_PLAYER".
     * Sender and receiver must use these exact strings.
     */
    public static final String PLAYER_SERVICE_REFRESH_PLAY_PAUSE=PLAYER_BASE_SERVICE+"action.UPDATE_PLAY_PAUSE";
    public static final String PLAYER_SERVICE_REFRESH_REPRO=PLAYER_BASE_SERVICE+"action.UPDATE_REPRO";
    public static final String PLAYER_SERVICE_UPDATE= PLAYER_BASE_SERVICE+"UPDATE_PLAYER";
    public static final String PLAYER_SERVICE_FINISH= PLAYER_BASE_SERVICE+"END_PLAYER";


    //---MAPEO DE ACCIONES DE LA NOTIFICATION
    public static final String NOTIFICATION_PLAY="com.allator."+BASENAME+".notification.PLAY";
    public static final String NOTIFICATION_PAUSE="com.allator."+BASENAME+".notification.PAUSE";
    public static final String NOTIFICATION_CLOSE="com.allator."+BASENAME+".notification.CLOSE";
    public static final String NOTIFICATION_NEXT="com.allator."+BASENAME+".notification.NEXT";
    public static final String NOTIFICATION_PREVIOUS="com.allator."+BASENAME+".notification.PREVIOUS";



    /**
     * Null until some code assigns the player service intent.
     */
    public static Intent serviceIntent=null;




    /**
     * Key names rather than values; they are not final, so any code can reassign them.
     */
    public static String CURRENT_DURATION="currentDuration";
    public static String CURRENT_BUFFERING="currentBuffering";
    public static String CURRENT_TOTAL_DURATION="currentTotalDuration";

    public static boolean availableOwnAds=true;
    public static final String ADVERTISING_LIST_OWN="mexicorockea.com.ADVERTISING_LIST_OWN."+"http://api.mexicorockea.com/vcache.admin";


    /**
     * Built on the first getPreference call rather than at class load, so MainApplication's
     * context must exist by then.
     */
    private static TinyDB Preference;
    /**
     * Returns the same TinyDB instance on every call after the first.
     */
    public static TinyDB getPreference(){
        if(Preference == null ){
            Preference = new TinyDB(MainApplication.getAppContext());
        }
        return  Preference;
    }


    /**
     * DEPENDIENDO SI EL REPRODUCTOR ESTA VIVO, SI NO TOMO  DEL TINY DB
     */
    public static ArrayList<Song> getCurrentData(){
        // A null or empty in-memory queue is replaced by the stored list, so later calls return
        // that list directly without reading the store again.
        if(mCurrentData==null || mCurrentData.size()<=0){
            mCurrentData=getPreference().getListObject(PLAYER_CURRENT_DATA,Song.class);
        }
        return mCurrentData;
    }


    /**
     * Falls back to the saved position, then keeps it inside the queue; a result of 0 does not
     * prove the queue has a song.
     */
    public static int getCurrentPosition() {

        // Only a negative value triggers the read, and 0 is used when no position was saved.
        if(mCurrentPosition<0){
            mCurrentPosition=getPreference().getInt(PLAYER_CURRENT_POSITION, 0);
        }

        // A stored position of 5 with a 3-song queue becomes 0, and an empty queue also yields 0,
        // so callers must check the list size before indexing.
        if(mCurrentPosition>=getCurrentData().size())mCurrentPosition=0;

        return mCurrentPosition;
    }
}
