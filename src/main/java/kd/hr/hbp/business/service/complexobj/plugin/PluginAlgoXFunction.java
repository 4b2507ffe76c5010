package kd.hr.hbp.business.service.complexobj.plugin;

import kd.bos.algox.MapFunction;

/**
 * Column function of a plug-in field in an AlgoX pipeline: fills the plug-in column of each row.
 */
public abstract class PluginAlgoXFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
}
