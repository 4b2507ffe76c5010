package kd.hr.hbp.business.service.complexobj.plugin;

import kd.bos.algo.MapFunction;

/**
 * Column function of a plug-in field in an Algo pipeline: fills the plug-in column of each row.
 */
public abstract class PluginAlgoFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
}
