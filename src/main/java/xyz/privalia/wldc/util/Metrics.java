package xyz.privalia.wldc.util;

import java.util.Map;
import java.util.concurrent.Callable;

import org.bukkit.plugin.Plugin;

/**
 * bStats for this plugin. The jar carries bStats relocated under xyz.privalia.wldc, as bStats requires.
 */
public class Metrics extends org.bstats.bukkit.Metrics {
    public Metrics(Plugin plugin, int serviceId) {
        super(plugin, serviceId);
    }

    /**
     * A chart with one line for each key of the map that the callable returns.
     */
    public static class MultiLineChart extends org.bstats.charts.MultiLineChart {
        public MultiLineChart(String chartId, Callable<Map<String, Integer>> callable) {
            super(chartId, callable);
        }
    }
}
