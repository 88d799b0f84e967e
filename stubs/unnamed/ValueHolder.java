// Stand-in for the icon-ad SDK (no ad server): an enum constant that carries a wire code.
package unnamed;

interface ValueHolder {
    Object baseValue();
}
