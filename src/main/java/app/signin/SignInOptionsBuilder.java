package app.signin;

/**
 * The builder that a SignInOptions may be made from; the options keep nothing from it.
 */
public final class SignInOptionsBuilder {
}
