// Stand-in for the vendor toolkit's NoSize, written from its callers: keeps a field out of memory-size measurement.
package beldetia.agent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NoSize {
}
