// Stand-in for the platform: the queue of actions a form view sends to its client.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);
}
