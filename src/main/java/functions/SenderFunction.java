package functions;

/**
 * What an IntentSenderCallback forwards to: the IntentSender, request code, fill-in intent, flags
 * mask, flags values, extra flags and options, boxed; it returns a non-null value.
 */
public interface SenderFunction {
    Object invoke(Object intentSender, Object requestCode, Object fillInIntent, Object flagsMask, Object flagsValues, Object extraFlags, Object options);
}
