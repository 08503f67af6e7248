// Stand-in for the player engine's bandwidth meter: nothing is measured, since nothing adapts to it.
package l1;

public final class l_2 {
}
