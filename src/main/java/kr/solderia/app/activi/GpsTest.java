/*
 * Adds nothing to Base2Ac; it has no members of its own.
 */
package kr.solderia.app.activi;

public class GpsTest extends Base2Ac {
}
