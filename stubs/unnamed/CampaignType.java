// Stand-in for the icon-ad SDK (no ad server): the campaign kind of an ad ("ct").
package unnamed;

enum CampaignType implements ValueHolder {
    NONE(0),
    INSTALL(1),
    CLICK(2);

    final Integer value;

    CampaignType(int value) {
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
