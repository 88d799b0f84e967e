// Stand-in for the icon-ad SDK (no ad server): finds the constant that carries a wire code.
package unnamed;

final class ValueLookup {
    private ValueLookup() {
    }

    /** The first value whose code equals key, else dflt. */
    static Object find(ValueHolder[] values, Object key, ValueHolder dflt) {
        for (ValueHolder value : values) {
            if (value.baseValue().equals(key)) {
                return value;
            }
        }
        return dflt;
    }
}
