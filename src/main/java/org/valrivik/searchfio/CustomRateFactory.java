/*
 * Builds a CustomRate from the request parameters on each newScript call. needsScores returns true
 * because CustomRate reads score() to reject weak hits.
 */
package org.valrivik.searchfio;

import java.util.Map;

import org.elasticsearch.common.Nullable;
import org.elasticsearch.script.ExecutableScript;
import org.elasticsearch.script.NativeScriptFactory;

public class CustomRateFactory implements NativeScriptFactory {

    @Override
    public ExecutableScript newScript(@Nullable Map<String, Object> params) {

        return new CustomRate(params);
    }

    @Override
    public boolean needsScores() {
        return true;
    }

}
