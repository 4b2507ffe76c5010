// Stand-in for the platform: a type named in extension-point signatures.
package kd.bos.entity.validate;

public abstract class AbstractValidator {
}
