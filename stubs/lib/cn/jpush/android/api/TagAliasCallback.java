// Stand-in for the JPush push SDK's cn.jpush.android.api.TagAliasCallback (result of setting an alias/tags).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

    /** code 0 means success. */
    void gotResult(int code, String alias, Set<String> tags);
}
