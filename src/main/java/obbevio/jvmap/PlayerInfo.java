/*
 * Plain field holder for a player's number, e-mail address, password and name; DiceMail reads the
 * email field.
 */
package obbevio.jvmap;

class PlayerInfo {
    int number;
    String email, password, name;
}
