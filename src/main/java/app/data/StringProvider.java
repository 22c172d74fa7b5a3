/*
 * Supplies a String on each get call: the injected provider yields a Context, provideName passes
 * it to AppInitializer.initialize, and the result goes through NullChecks.checkNotNull.
 */
package app.data;

import android.content.Context;

import factory.NullChecks;

import factory.ValueFactory;

import inject.ValueProvider;

public final class StringProvider implements ValueFactory<String> {
    private final ValueProvider<Context> provider;

    public StringProvider(ValueProvider<Context> contextProvider) {
        this.provider = contextProvider;
    }

    public static StringProvider create(ValueProvider<Context> contextProvider) {
        return new StringProvider(contextProvider);
    }

    public static String provideName(Context context) {
        // The value from checkNotNull is cast to String, so a non-null result of any other type
        // fails with ClassCastException.
        return (String) NullChecks.checkNotNull(AppInitializer.initialize(context), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public String get() {
        return provideName(this.provider.get());
    }
}
