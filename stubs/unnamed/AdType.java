// Stand-in for the icon-ad SDK (no ad server): the kind of a slot or of a targeting condition ("oat").
package unnamed;

enum AdType implements ValueHolder {
    NONE(0),
    NORMAL(1),
    RANDOM(2),
    HOUSE(3);

    final Integer value;

    AdType(int value) {
        this.value = value;
    }

    @Override
    public Object baseValue() {
        return value;
    }

    static ValueHolder[] all() {
        return values();
    }
}
