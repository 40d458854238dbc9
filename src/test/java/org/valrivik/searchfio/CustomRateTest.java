/*
 * Tests custom_rate end to end in one local embedded node that loads SearchfioPlugin from the test
 * classpath. The static node and client are shared by every test and are started once in
 * startNode. startNode also indexes ten person documents into "people" and refreshes the index.
 * Each search wraps a query in function_score with custom_rate in REPLACE mode, so a hit's score
 * is the script's output alone, and compares that score with expected values to within 1e-5.
 * stopNode closes the node after all tests.
 */
package org.valrivik.searchfio;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.elasticsearch.Version;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilders;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.internal.InternalSettingsPreparer;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptService.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs custom_rate in an embedded Elasticsearch node that loads SearchfioPlugin as a classpath plug-in.
 */
public class CustomRateTest {

    /**
     * Passes SearchfioPlugin to the Node constructor as a plugin class, so the plugin loads
     * without being installed in a plugins directory.
     */
    static class PluginNode extends Node {
        PluginNode(Settings settings) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, null), Version.CURRENT,
                    Collections.<Class<? extends Plugin>>singletonList(SearchfioPlugin.class));
        }
    }

    static Node node;
    static Client client;

    @BeforeClass
    public static void startNode() throws Exception {
        // The node needs path.home, which is set to a fresh temp directory. node.local keeps
        // transport inside the JVM and http.enabled=false opens no HTTP port.
        node = new PluginNode(Settings.settingsBuilder().put("path.home", Files.createTempDirectory("searchfio").toString())
                .put("node.local", true).put("http.enabled", false).build()).start();
        client = node.client();
        // The fields vary on purpose. Doc 15 has empty arrays, 16 has no translated_names, 17 has
        // no alt_names, and only 1, 2 and 14 carry role values.
        index("1", "{'alt_names':['Ivanov Ivan Ivanovich'],'translated_names':['Иванов Иван Иванович'],'role':['idpl']}");
        index("2", "{'alt_names':['Ivanova Irina'],'translated_names':[],'role':['closest']}");
        index("3", "{'alt_names':['Petrov Petr'],'translated_names':['Петров Пётр']}");
        index("11", "{'alt_names':['Petrov'],'translated_names':[]}");
        index("12", "{'alt_names':['Petrov Ivan Sergeevich'],'translated_names':[]}");
        index("13", "{'alt_names':['Petrov Oleg'],'translated_names':[]}");
        index("14", "{'alt_names':['Petrov'],'translated_names':[],'role':['closest','sanction','idpl']}");
        index("15", "{'alt_names':[],'translated_names':[]}");
        index("16", "{'alt_names':['Ivanov Ivan']}");
        index("17", "{'translated_names':['Иванов Иван Иванович']}");
        // Without this refresh the new documents are not yet searchable and the tests would find
        // no hits.
        client.admin().indices().prepareRefresh("people").get();
    }

    @AfterClass
    public static void stopNode() {
        node.close();
    }

    private static void index(String id, String json) {
        // Every single quote becomes a double quote, so no test value can contain an apostrophe.
        client.prepareIndex("people", "person", id).setSource(json.replace('\'', '"')).get();
    }

    private static SearchHit[] search(QueryBuilder query, String... names) {
        // The script gets the names as the list parameter cpl_alt_names, and REPLACE drops the
        // query score from the hit score.
        return client.prepareSearch("people").setQuery(QueryBuilders.functionScoreQuery(query,
                ScoreFunctionBuilders.scriptFunction(new Script("custom_rate", ScriptType.INLINE, "native",
                        Collections.<String, Object>singletonMap("cpl_alt_names", Arrays.asList(names)))))
                .boostMode(CombineFunction.REPLACE)).get().getHits().getHits();
    }

    private static float rate(String id, String... names) {
        // This is the single hit for the id, and it throws if that id matches nothing.
        return search(QueryBuilders.constantScoreQuery(QueryBuilders.idsQuery().ids(id)), names)[0].getScore();
    }

    @Test
    public void loadsPluginWithCustomRate() {
        // Reads only the first plugin of the first node, so this relies on searchfio being the
        // only plugin listed.
        assertEquals("searchfio", client.admin().cluster().prepareNodesInfo().setPlugins(true).get()
                .getNodes()[0].getPlugins().getPluginInfos().get(0).getName());
    }

    @Test
    public void ratesPeopleByTheirNames() {
        SearchHit[] hits = search(QueryBuilders.constantScoreQuery(QueryBuilders.idsQuery().ids("1", "2", "3")),
                "Ivanov Ivan", "Иванов Иван Иванович");
        assertEquals(3, hits.length);
        // Hits come back sorted by descending score, so this order checks that doc 1 rates above 2
        // and 2 above 3.
        assertEquals("1", hits[0].getId());
        assertEquals(99.9908f, hits[0].getScore(), 1e-5f);
        assertEquals("2", hits[1].getId());
        assertEquals(74.89009f, hits[1].getScore(), 1e-5f);
        assertEquals("3", hits[2].getId());
        assertEquals(0f, hits[2].getScore(), 1e-5f);
        assertEquals(99.99f, rate("16", "Ivanov Ivan"), 1e-5f);
        assertEquals(99.99f, rate("17", "Иванов Иван Иванович"), 1e-5f);
    }

    @Test
    public void calcBranches() {
        assertEquals(83f, rate("11", "Petrova"), 1e-5f);
        assertEquals(99.9f, rate("11", "Petrov"), 1e-5f);
        assertEquals(89.99f, rate("12", "Petrov"), 1e-5f);
        assertEquals(74.99f, rate("13", "Petrov Ivan"), 1e-5f);
        assertEquals(74.74f, rate("12", "Petrov Irina Sergeevna"), 1e-5f);
        assertEquals(0f, rate("12", "Sidorov Ivan Sergeevich"), 1e-5f);
    }

    @Test
    public void highestRoleAddsItsBonus() {
        // Doc 14 has the same alt name as doc 11 and differs only by its roles. Its expected rates
        // of 83.0009 and 99.9009 are exactly 0.0009 above doc 11's 83 and 99.9 for the same names.
        assertEquals(83.0009f, rate("14", "Petrova"), 1e-5f);
        assertEquals(99.9009f, rate("14", "Petrov"), 1e-5f);
    }

    @Test
    public void queryScoreUnderThresholdRatesZero() {
        // Same document and name as rate("11", "Petrov"), which gives 99.9. Here doc 11 matches
        // only the first of two should clauses, so the changed query score alone drops the rate to
        // 0.
        assertEquals(0f, search(QueryBuilders.boolQuery().should(QueryBuilders.constantScoreQuery(QueryBuilders.idsQuery().ids("11")))
                .should(QueryBuilders.constantScoreQuery(QueryBuilders.termQuery("role", "none"))), "Petrov")[0].getScore(), 1e-5f);
    }

    @Test
    public void punctuationIsStrippedAndEmptyNamesRateZero() {
        // Gives the same 99.9 as plain "Petrov", so '-', '.' and '*' leave the rating unchanged.
        assertEquals(99.9f, rate("11", "Pe-t.rov*"), 1e-5f);
        // Doc 15 has no names at all, so even a name that rates 99.9 for doc 11 rates 0 here.
        assertEquals(0f, rate("15", "Petrov"), 1e-5f);
    }

}
