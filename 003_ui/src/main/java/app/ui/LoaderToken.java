package app.ui;

// Empty marker type taken by Response's public constructor.
public final class LoaderToken
{
}
