/*
 * Function object holding its parameter count; toString names the first interface its concrete
 * class implements.
 */
package functions;

import java.io.Serializable;

import app.layout.XmlUtils;

public abstract class Lambda implements Serializable {
  private final int arity;

  public int getArity() {
    return this.arity;
  }

  public Lambda(int arity) {
    this.arity = arity;
  }

  @Override
  public String toString() {

    String factory = getClass().getGenericInterfaces()[0].toString();
    if(factory.startsWith("kotlin.jvm.functions.")){
      // Cuts the 21-character prefix, turning kotlin.jvm.functions.Function1<...> into
      // Function1<...>.
      factory = factory.substring(21);

    }

    XmlUtils.checkNotNullExpressionValue(factory, "renderLambdaToString(this)");

    return factory;
  }
}
