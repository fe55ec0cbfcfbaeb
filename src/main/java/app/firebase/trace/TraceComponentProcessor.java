/*
 * Builds a new list from the registrar's components: each one whose i() returns null is kept as
 * is, and each other one becomes original.t(...) given a lambda that wraps
 * original.h().a(container) between c_2.b(traceName) and c_2.a().
 */
package app.firebase.trace;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import app.firebase.trace.c_2;

import t7.i_2;

public class TraceComponentProcessor implements i_2 {

  @Override
  public List<t7.c_2<?>> a(ComponentRegistrar componentRegistrar) {
    List<t7.c_2<?>> wrappedComponents = new ArrayList<>();

    for (t7.c_2<?> component : componentRegistrar.getComponents()) {
      String traceName = component.i();
      if (traceName != null) {
        t7.c_2 original = component;
        component = original.t(
            (container) -> {
              try {
                c_2.b(traceName);
                return original.h().a(container);
              } finally {
                c_2.a();
              }
            });
      }

      wrappedComponents.add(component);
    }

    return wrappedComponents;
  }
}
