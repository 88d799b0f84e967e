/*
 * Keeps numbered SharedPreferences files, each named from the package name plus an id, and lets
 * one id be redirected so that reads for it go to another id's file. A redirect is stored in both
 * files: the follower holds the target id under MAP_PREFERENCE_TO, and the target holds a JSON
 * array of follower ids under MAP_PREFERENCE_FROM. setSharedPreferenceMapId first releases any old
 * redirect of the follower and then writes both sides. releaseMapReference undoes both sides and
 * can copy values across so settings carry over. getSharedPreference follows one redirect hop,
 * while the Original, Copy and serialization helpers work on the raw files through
 * copyPreferenceValues.
 */
package com.selrato.common.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.selrato.common.ApiHelper;
import com.selrato.common.Utils;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Preferenceを複数使うための関数群
 * use getSharedPreference()
 */
public class MultiPreferences {
    /**
     * Key stored in a follower file: the id of the file its reads are redirected to.
     */
    private static final String MAP_PREFERENCE_TO = "__map_preference_to";
    /**
     * Key stored in a target file: a JSON array string of the ids redirected to it, e.g. "[3,7]";
     * a value of two characters or fewer, such as "[]", counts as no followers.
     */
    private static final String MAP_PREFERENCE_FROM = "__map_preference_from";

    private static final String TAG = "MultiPreferences";

    /**
     * Reads the raw file for id and returns its stored target, or -1 when it has none; only one
     * hop is read, so a redirect stored in the target itself is not followed.
     */
    static private int getMappedPreferenceId(final Context cx, int id) {
        SharedPreferences prefs = cx.getSharedPreferences(
                getSharedPreferenceName(cx, id), Context.MODE_PRIVATE);
        int ret = -1;
        if (prefs.contains(MAP_PREFERENCE_TO))
            ret = prefs.getInt(MAP_PREFERENCE_TO, -1);
        return ret;
    }

    /**
     * Same lookup on a file that is already open.
     */
    static private int getMappedPreferenceId(final SharedPreferences prefs) {
        int ret = -1;
        if (prefs.contains(MAP_PREFERENCE_TO))
            ret = prefs.getInt(MAP_PREFERENCE_TO, -1);
        return ret;
    }

    /**
     * True only for a positive stored target; a stored 0 or negative value counts as unmapped.
     */
    static public boolean hasMappedTo(final SharedPreferences pref) {
        return pref.contains(MAP_PREFERENCE_TO)
                && pref.getInt(MAP_PREFERENCE_TO, -1) > 0;
    }
    
    static public boolean hasMappedTo(final Context cx, int id) {
        SharedPreferences pref = cx.getSharedPreferences(
                getSharedPreferenceName(cx, id), Context.MODE_PRIVATE);
        return pref.contains(MAP_PREFERENCE_TO)
                && pref.getInt(MAP_PREFERENCE_TO, -1) > 0;
    }

    /**
     * Parses the follower list and looks for id; strings of two characters or fewer are treated as
     * empty without parsing, and malformed JSON is thrown to the caller.
     */
    static public boolean hasMappedFrom(final SharedPreferences pref, int id) throws JSONException {
        if (pref.contains(MAP_PREFERENCE_FROM)) {
            String froms = pref.getString(MAP_PREFERENCE_FROM, "");
            if (froms.length() > 2) {
                JSONArray froms_array = new JSONArray(froms);
                return Utils.hasElementinJSONArray(froms_array, id);
            }
        }
        return false;
    }

    /**
     * Checks only that a non-empty follower list is stored, without parsing it.
     */
    static public boolean hasMappedFrom(final SharedPreferences pref) {
        return pref.contains(MAP_PREFERENCE_FROM)
                && pref.getString(MAP_PREFERENCE_FROM, "").length() > 2;
    }

    /**
     * Preferenceのidを別のidへmappingする
     * この状態でgetPreferenceした場合、 {fromid}に対し{toid}からpreferenceを読み込む
     */
    static public SharedPreferences setSharedPreferenceMapId(final Context cx, int fromid, int toid) {
        int tid;
        SharedPreferences ret;

        // Releasing first takes fromid out of any old target's follower list, so it never sits in
        // two lists; releaseFrom is true, so files redirected to fromid are detached as well.
        SharedPreferences fromPrefs = releaseMapReference(cx, fromid, true);

        // Resolves one hop so no chain forms: if 3 already maps to 5, mapping 7 to 3 stores 5 in 7
        // and appends 7 to the list in 5.
        tid = getMappedPreferenceId(cx, toid);
        if (tid < 0)
            tid = toid;

        // The follower list is read from the file that getSharedPreference returns for tid.
        ret = getSharedPreference(cx, tid);
        String fromExpr = ret.getString(MAP_PREFERENCE_FROM, "[]");
        JSONArray fromIds;
        // A malformed list is logged and replaced with an empty one, so the followers stored
        // before are dropped from the written value.
        try {
            fromIds = new JSONArray(fromExpr);
        } catch (Exception ex){
            LogUtil.w(TAG, "error in json:" + fromExpr, ex);
            fromIds = new JSONArray();
        }
        // Appended without a duplicate check; the release above has already removed fromid from
        // the list it was in.
        fromIds.put(fromid);
        ret.edit().putString(MAP_PREFERENCE_FROM, fromIds.toString()).apply();
        // Both writes use apply, so they reach disk asynchronously but are visible to reads in
        // this process at once.
        fromPrefs.edit().putInt(MAP_PREFERENCE_TO, tid).apply();

        return ret;
    }

    static public SharedPreferences releaseMapReference(final Context cx, int id, boolean releaseFrom) {
        // Defaults migrate to true, so released files receive copied values.
        return releaseMapReference(cx,id,releaseFrom,true);
    }
    /**
     * id>0に対するmapingを解除する
     *
     * MAP_PREFERENCE_FROM に関する処理を行う
     */
    static public SharedPreferences releaseMapReference(final Context cx, int id, boolean releaseFrom, boolean migrate) {
        // Opened by raw name, so the mapping keys in id's own file are read and edited, not those
        // of its target.
        SharedPreferences ret = cx.getSharedPreferences(
                getSharedPreferenceName(cx, id), Context.MODE_PRIVATE);

        // 解除対象のidに対するreferenceを削除
        try {
            int tid = getMappedPreferenceId(ret);

            if (tid > 0) {
                SharedPreferences referencedSp = cx.getSharedPreferences(
                        getSharedPreferenceName(cx, tid), Context.MODE_PRIVATE);

                // 削除する前にidの設定値をtidにコピーする
                if( migrate ) {
                    // Copies the values in id's own file over tid's file; keys absent from id's
                    // file are removed from tid's, while tid's mapping keys are left alone.
                    copySharedPreference(cx, ret, tid, null);
                }

                // removeからも対象のidを削除
                removeMappedFrom(referencedSp, id);

                // 最後に自分のto参照を削除する.以下、両方のパターンがある場合、LOG出して続ける
                ret.edit().remove(MAP_PREFERENCE_TO).apply();
            }

            // Also detaches every follower of id; if id both follows and is followed, a warning is
            // logged and both sides are undone.
            if (releaseFrom && hasMappedFrom(ret)) {
                if (tid > 0)
                    LogUtil.w(TAG, "both reference and referenced exists in id:" + id);

                JSONArray fromIds = new JSONArray(ret.getString(MAP_PREFERENCE_FROM, "[]"));

                // Ids of 0 or below are skipped.
                for (int counter = 0, count = fromIds.length(); counter < count; ++counter) {
                    int fid = fromIds.getInt(counter);
                    if (fid > 0) {
                        // 各fromにtoの設定値を反映
                        if( migrate ) {
                            // Gives each follower a full copy of id's values, so it still reads
                            // the same settings once its redirect is gone.
                            copySharedPreference(cx, ret, fid, null);
                        }

                        SharedPreferences prefs = cx.getSharedPreferences(
                                getSharedPreferenceName(cx, fid), Context.MODE_PRIVATE);
                        // Each follower is expected to point back at id; this is checked with
                        // assertTrue before its key is removed.
                        MyDebugUtils.assertTrue(prefs.getInt(MAP_PREFERENCE_TO, 0) == id);

                        // These removals use commit, so they are written synchronously, unlike the
                        // apply calls above.
                        prefs.edit().remove(MAP_PREFERENCE_TO).commit();
                    }
                }

                ret.edit().remove(MAP_PREFERENCE_FROM).commit();
            }
        } catch (Exception e) {
            // Any failure, such as a malformed follower list, is logged and skips the remaining
            // steps; ret is still returned.
            LogUtil.e(TAG, "", e);
        }

        return ret;
    }

    /**
     * Removes every occurrence of fromid from the list and drops the key once the list is empty;
     * returns the array that was parsed, or null when none could be parsed.
     */
    static private JSONArray removeMappedFrom(SharedPreferences pref, int fromid) {
        JSONArray fromids = null;
        try {
            // A missing key yields an empty string, which is not valid JSON, so the exception is
            // logged as a missing reverse reference.
            fromids = new JSONArray(pref.getString(MAP_PREFERENCE_FROM, ""));
            JSONArray ret = Utils.removeAllElementsFromJSONArray(fromids, fromid);
            if (ret.length() == 0) {
                pref.edit().remove(MAP_PREFERENCE_FROM).commit();
            } else {
                pref.edit()
                        .putString(MAP_PREFERENCE_FROM, ret.toString()).commit();
            }
            MyDebugUtils.assertTrue(ret.length() < fromids.length());

        } catch (Exception e) {
            LogUtil.e(TAG, "reverse ref isn't exist!", e);
        }

        return fromids;
    }

    /**
     * Preference id　の読み込みに利用するSP nameを返す
     */
    final static private String getSharedPreferenceName(final Context cx, int id){
        // No redirect lookup here; id 0 gives a name ending in _0, which differs from the default
        // name that has no suffix.
        return cx.getPackageName() + "_preferences_" + id;
    }

    /**
     * 適切なPreference idの読み込みに利用するSP nameを返す
     */
    final static public String getMappedSharedPreferenceName(final Context cx, int id){
        // Follows one hop; only a negative result falls back to id itself.
        int tid = getMappedPreferenceId(cx, id);
        if( tid < 0 )
            tid = id;
        return cx.getPackageName() + "_preferences_" + tid;
    }

    /**
     * デフォルトのSharedPreference nameを返す
     */
    final static public String getDefaultSharedPreferenceName(final Context cx){
        return cx.getPackageName() + "_preferences";
    }

    /**
     * SharedPreferenceName for 0. use to write/read preference(0) access to other profile.
     */
    final static public String getMappedSharedPreferenceName(final Context cx){

        // A redirect for preference 0 is read from the default file, not from the _0 file.
        final SharedPreferences pref = cx.getSharedPreferences(
                getDefaultSharedPreferenceName(cx), Context.MODE_PRIVATE);
        int tid = -1;
        {
            if (pref.contains(MAP_PREFERENCE_TO))
                tid = pref.getInt(MAP_PREFERENCE_TO, -1);
        }
        if( tid < 0 )
            return getDefaultSharedPreferenceName(cx);
        else
            return cx.getPackageName() + "_preferences_" + tid;
    }

    /**
     * mappingがある場合はmapping先のPreferenceを返す
     */
    final static public SharedPreferences getSharedPreference(final Context cx, int id){
        SharedPreferences pref = cx.getSharedPreferences(getSharedPreferenceName(cx, id), Context.MODE_PRIVATE);
        // Id 0 only logs a warning with a stack trace and still opens the _0 file.
        if( id == 0 )
            LogUtil.w(TAG, "getSharedPreference", new IllegalArgumentException("id == 0"));

        // Only one hop is followed, and only a positive target counts.
        int tid = getMappedPreferenceId(pref);
        if (tid > 0)
            pref = cx.getSharedPreferences(getSharedPreferenceName(cx, tid), Context.MODE_PRIVATE);

        return pref;
    }

    final static public SharedPreferences getSharedPreference(final Context cx, String name){
        // An empty name is only logged; a null name selects the default file; no redirect is
        // followed for named files.
        if ( StringUtils.isEmpty(name))
            LogUtil.w(TAG, "getSharedPreference", new IllegalArgumentException("key is empty"));

        String act_name = name ==null ? getDefaultSharedPreferenceName(cx) :
            cx.getPackageName() + "_preferences_" + name;

        return cx.getSharedPreferences(act_name ,
                Context.MODE_PRIVATE);
    }

    /**
     * デフォルトのSharedPreferenceを返す
     */
    final static public SharedPreferences getSharedPreference(final Context cx){
        return cx.getSharedPreferences( getDefaultSharedPreferenceName(cx) , Context.MODE_PRIVATE);
    }

    /**
     * マッピングを無視してSharedPreferenceを取得する
     */
    final static public SharedPreferences getOriginalSharedPreference(final Context cx, int id){
        return cx.getSharedPreferences(getSharedPreferenceName(cx, id), Context.MODE_PRIVATE);
    }
    final static public SharedPreferences getOriginalSharedPreference(final Context cx){
        return cx.getSharedPreferences(getDefaultSharedPreferenceName(cx), Context.MODE_PRIVATE);
    }

    /**
     * IDに対し、マッピングを無視した設定をコピーする
     */
    final static public SharedPreferences getCopySharedPreference(final Context cx, int src_id, int dst_id){
        // Source and destination are both opened by raw id, so redirects on either side are
        // ignored.
        SharedPreferences from = cx.getSharedPreferences(getSharedPreferenceName(cx, src_id),
                Context.MODE_PRIVATE);
        return copySharedPreference(cx, from, dst_id, null);
    }

    /**
     * IDからのコピー
     */
    final static public SharedPreferences copySharedPreference(final Context cx, int fromId, int toId) {
        return copySharedPreference(cx, fromId, toId, null);
    }

    /**
     * IDからのコピーとretainの処理
     */
    final static public SharedPreferences copySharedPreference(final Context cx, int fromId, int toId,
                                                               ArrayList<String> retainKeys) {

        // The source is read by raw id, ignoring any redirect.
        SharedPreferences from = cx.getSharedPreferences(getSharedPreferenceName(cx, fromId),
                Context.MODE_PRIVATE);

        return copySharedPreference(cx, from, toId, retainKeys);
    }

    /**
     * fromの値でtargetIdのidを持つPreferenceを上書きする
     *
     * @param retainKeys 同期しないkeyのStringArray , null可能
     */
    final static public SharedPreferences copySharedPreference(final Context cx,SharedPreferences from, int targetId,
                                                               ArrayList<String> retainKeys) {
        // getAll includes the source's mapping keys; copyPreferenceValues skips them when writing.
        Map<String, ?> oldPref = from.getAll();

        return copyPreferenceValues(cx, targetId, (Map<String, Object>)oldPref, retainKeys );
    }

    final static public Set<Integer> getIntegerSet( SharedPreferences pref, String key, Set<Integer> defvalue  ){
        // Entries are parsed back with Integer.parseInt, so a stored non-numeric entry throws
        // NumberFormatException. The result is a new TreeSet, e.g. stored {"10","2"} returns
        // {2,10} in numeric order; when the key is absent, defvalue itself is returned.
        Set<String> value=getStringSet( pref, key,null );
        Set<Integer> result=defvalue;

        if( value != null ){
            Iterator<String> itor=value.iterator();
            result=new TreeSet<Integer>();

            while( itor.hasNext() )
                result.add( Integer.parseInt(itor.next()) );
        }

        return result;
    }


    final static public void setIntegerSet( SharedPreferences pref, String key, Set<Integer> value ){
        // A null set is passed on to setStringSet; where putStringSet is used, a null set removes
        // the key.
        if( value == null )
            setStringSet( pref, key, null );
        else{
            Set<String> svalue;

            // Each integer is stored as its decimal string.
            svalue=new TreeSet<String>();

            Iterator<Integer> itor=value.iterator();

            while( itor.hasNext() )
                svalue.add( Integer.toString(itor.next()) );

            setStringSet( pref, key, svalue );
        }
    }

    @SuppressLint("NewApi")
    static public Set<String> getStringSet( SharedPreferences pref, String key, Set<String> defvalue ){
        Set<String> value;

        // Android requires that the set returned by getStringSet not be modified. The fallback
        // reads a comma-joined string, so an element containing a comma comes back split, e.g.
        // stored "a,b" reads as {"a","b"}.
        if( ApiHelper.HAS_STRING_SET_FOR_PREFERENCE )
            value=pref.getStringSet( key, defvalue );
        else{
            String s= pref.getString( key, null );
            if( !StringUtils.isEmpty(s) )
                value=new TreeSet<String>(Arrays.asList(s.split(",")));
            else
                value=defvalue;
        }

        return value;
    }

    @SuppressLint("NewApi")
    static public void setStringSet( SharedPreferences.Editor editor, String key, Set<String> value ){
        // Only stages the value; the caller must apply or commit the editor.
        if( ApiHelper.HAS_STRING_SET_FOR_PREFERENCE )
            editor.putStringSet( key, value );
        else
            editor.putString( key, Utils.join( ",", value ) );
    }

    @SuppressLint("NewApi")
    static public void setStringSet( SharedPreferences pref, String key, Set<String> value ){
        SharedPreferences.Editor editor=pref.edit();

        if( ApiHelper.HAS_STRING_SET_FOR_PREFERENCE )
            editor.putStringSet( key, value );
        else
            editor.putString( key, Utils.join( ",", value ) );

        // apply writes asynchronously where it is available; older API levels use commit.
        if( ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.GINGERBREAD) )
            editor.apply();
        else
            editor.commit();
    }

    static public byte[] getSerializeData(final Context cx, int id){
        byte[] ret = null;
        // Reads through getSharedPreference, so a redirected id serializes its target's values.
        SharedPreferences from = getSharedPreference(cx, id);
        if( from == null ){
            LogUtil.w(TAG, "No preference for id:"+id);
        } else if( from.getAll() instanceof Serializable) {
            ret = SerializationUtils.serialize((Serializable)from.getAll());
        }
        return ret;
    }

    static public SharedPreferences copyFromSerializeData(Context cx, int id, byte[] data, ArrayList<String> retainKeys){
        @SuppressWarnings("unchecked")
        Map<String, Object> from = (Map<String, Object>) SerializationUtils.deserialize(data);
        if( from == null ) {
            return null;
        } else {
            return copyPreferenceValues( cx, id, from, retainKeys);
        }
    }

    /**
     * fromの値をidのPreferenceへ書き込む. retainKeysのkeyは書き込み先の値を残す
     */
    @SuppressLint("NewApi")
    static private SharedPreferences copyPreferenceValues(Context cx, int id, Map<String, Object> from,
                                        ArrayList<String> retainKeys) {
        // org_values is a working copy, so retained keys can be swapped in without touching the
        // caller's map.
        Map<String,Object> org_values = new HashMap<String, Object>(from);
        SharedPreferences to_pref = cx.getSharedPreferences(getSharedPreferenceName(cx, id),
                Context.MODE_PRIVATE);
        HashSet<String> keys = new HashSet<String>();
        // keys becomes the union of source and target keys, so target keys missing from the source
        // are removed below.
        keys.addAll(from.keySet());

        HashSet<String> retain = new HashSet<String>();
        if( retainKeys != null ){
            retain.addAll(retainKeys);
        }

        //copy retain
        Map<String, ?> oldPref = to_pref.getAll();
        if (oldPref != null) {
            // A retained key keeps the target's value; when the target lacks it, it is dropped
            // from org_values and becomes a removal of a key that is already absent.
            for( String key : retain){
                if( to_pref.contains(key))
                    org_values.put(key, oldPref.get(key));
                else
                    org_values.remove(key);
            }
            keys.addAll(oldPref.keySet());
        }

        SharedPreferences.Editor editor = to_pref.edit();
        // Example: source {a=1, b="x"}, target {b="y", c=true} and retainKeys [b] give a=1
        // written, b kept as "y" and c removed.
        for( String key : keys){
            // the mapping keys belong to each file: they are neither copied nor removed
            if(key.equals(MAP_PREFERENCE_FROM) || key.equals(MAP_PREFERENCE_TO) )
                continue;

            if( !org_values.containsKey(key) ){
                editor.remove(key);
                continue;
            } else if( retain.contains(key) )
                continue;

            // Each value is written with the put that matches its boxed type; a Set is written
            // only from Honeycomb on, and below that it reaches the unknown-kind log.
            Object val = org_values.get(key);

            if( val instanceof Boolean){
                editor.putBoolean(key, (Boolean)val);
            } else if( val instanceof Float){
                editor.putFloat(key, (Float)val);
            } else if( val instanceof Integer){
                editor.putInt(key, (Integer)val);
            } else if( val instanceof Long){
                editor.putLong(key, (Long)val);
            } else if( val instanceof String){
                editor.putString(key, (String)val);
            } else if( val instanceof Set<?> && ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB)){
                //return type isn't Set<String>, so cannot use instanceof Set<String>
                editor.putStringSet(key, (Set<String>)val);
            } else if( val == null ) {
                // A null value is skipped, so the target keeps whatever it had for that key.
                LogUtil.w(TAG, "null value in key:" + key);
            } else {
                LogUtil.e(TAG, "Unknown kind:key:" + key + ", value:" + val);
            }
        }
        // apply returns at once, and to_pref already shows the new values in memory.
        editor.apply();
        return to_pref;
    }
}
