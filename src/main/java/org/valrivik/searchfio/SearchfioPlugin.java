/*
 * Plugs into Elasticsearch and makes the native script factory CustomRateFactory callable by name
 * "custom_rate" with lang "native".
 */
package org.valrivik.searchfio;

import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.script.ScriptModule;

/**
 * Registers the native script "custom_rate" with Elasticsearch.
 */
public class SearchfioPlugin extends Plugin {

    @Override
    public String name() {
        return "searchfio";
    }

    @Override
    public String description() {
        return "Native script custom_rate: rates how well person names match";
    }

    /**
     * Elasticsearch calls onModule methods by reflection with the ScriptModule instance, which is
     * when the factory class is registered.
     */
    public void onModule(ScriptModule module) {
        module.registerScript("custom_rate", CustomRateFactory.class);
    }

}
