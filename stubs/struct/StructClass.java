/*
 * Stand-in for the javastruct library (served by no registry here):
 * marks a class whose @StructField fields JavaStruct packs.
 */
package struct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StructClass {
}
