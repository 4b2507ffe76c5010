// Stand-in for the platform: a text held in several languages.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public interface ILocaleString extends Serializable {
}
