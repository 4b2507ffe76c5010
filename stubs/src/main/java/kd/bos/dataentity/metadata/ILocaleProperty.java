// Stand-in for the platform: a property holding multi-language text.
package kd.bos.dataentity.metadata;

public interface ILocaleProperty extends IDataEntityProperty {
}
