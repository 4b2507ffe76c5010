// Stand-in for the platform: the marker interface of an SDK module.
package kd.sdk.module;

public interface Module {
}
