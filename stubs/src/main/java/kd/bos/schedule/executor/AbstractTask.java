// Stand-in for the platform: the base of a task that the schedule runs with the request context and the job parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map);
}
