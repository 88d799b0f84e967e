/*
 * Install states with the numeric codes 0 and 1, which AdResultReport writes as "st".
 */
package unnamed;

enum InstallStatus implements ValueHolder {
    NOT_INSTALLED(Integer.valueOf(0)),
    INSTALLED(Integer.valueOf(1));

    final Integer value;

    private InstallStatus(Integer installstatus) {
        value = installstatus;
    }

    @Override
    public final Object baseValue() {
        return value;
    }
}
