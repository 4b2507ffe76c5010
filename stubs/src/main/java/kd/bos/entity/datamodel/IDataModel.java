// Stand-in for the platform: a type named in extension-point signatures.
package kd.bos.entity.datamodel;

public interface IDataModel {
}
