/*
 * Checks the telemetry encoders by encoding each model with one ProtobufEncoder and parsing the
 * bytes back as an UnknownFieldSet, which needs no schema, so tag numbers and wire types are
 * checked directly. It also checks that ModelOutputSupplier asks a TransportFactory for a
 * byte-array transport with proto encoding, and the rules of the small helpers for set hashes,
 * null-tolerant equality, the byte-array transformer and ValueHolder equality.
 */
package telemetry

import com.google.android.datatransport.Encoding
import com.google.android.datatransport.Transformer
import com.google.android.datatransport.Transport
import com.google.android.datatransport.TransportFactory
import com.google.firebase.encoders.proto.ProtobufEncoder
import com.google.protobuf.UnknownFieldSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class TelemetryTest {
    /**
     * Every model class is registered on one encoder, so a nested model such as the Options inside
     * DetectionEvent is found by its class while the outer one is written.
     */
    private val encoder = ProtobufEncoder.builder()
        .registerEncoder(Confidence::class.java, ConfidenceEncoder.INSTANCE)
        .registerEncoder(DetectionEvent::class.java, DetectionEventEncoder.INSTANCE)
        .registerEncoder(DeviceInfo::class.java, DeviceInfoEncoder.INSTANCE)
        .registerEncoder(ErrorDetails::class.java, ErrorEncoder.INSTANCE)
        .registerEncoder(Format::class.java, FormatEncoder.INSTANCE)
        .registerEncoder(ModelInfo::class.java, ModelInfoEncoder.INSTANCE)
        .registerEncoder(Options::class.java, OptionsEncoder.INSTANCE)
        .registerEncoder(LogEvent::class.java, StatsEventEncoder.INSTANCE)
        .registerEncoder(UseCases::class.java, UseCasesEncoder.INSTANCE)
        .build()

    /**
     * Gives the fields of one message keyed by tag number, each holding its values by wire type.
     */
    private fun fields(model: Any) = UnknownFieldSet.parseFrom(encoder.encode(model))

    @Test
    fun nestedEventEncodesEachFieldUnderItsTag() {
        val read = fields(DetectionEvent(1250L, Options(listOf(4, 9), 7), 2, 13))

        assertEquals(listOf(1250L), read.getField(1).varintList)
        assertEquals(listOf(2L), read.getField(3).varintList)
        assertEquals(listOf(13L), read.getField(4).varintList)
        // Field 2 holds Options as one length-delimited value, which is parsed again as a message
        // of its own.
        val options = UnknownFieldSet.parseFrom(read.getField(2).lengthDelimitedList.single())
        // Both list elements appear as separate varints under tag 1, so the list is written
        // unpacked; a packed list would show up as one length-delimited value instead.
        assertEquals(listOf(4L, 9L), options.getField(1).varintList)
        assertEquals(listOf(7L), options.getField(2).varintList)
    }

    @Test
    fun everyEncoderWritesEveryField() {
        for ((model, tags) in listOf(
            Confidence(0.75f, "en") to setOf(1, 2),
            DeviceInfo(listOf("pixel"), ErrorDetails(3)) to setOf(1, 2),
            ErrorDetails(3) to setOf(1),
            Format(17) to setOf(1),
            ModelInfo("detector", 1, "2.1", 4) to setOf(1, 2, 3, 4),
            LogEvent(5, 42L, listOf(8L, 12L)) to setOf(1, 2, 3),
            UseCases(listOf(1, 2)) to setOf(1))) {
            // The values are nonzero and the lists non-empty so each tag has something to write;
            // the class name labels whichever case fails.
            assertEquals(model.javaClass.simpleName, tags, fields(model).asMap().keys)
        }
        assertEquals("en", fields(Confidence(0.75f, "en")).getField(2).lengthDelimitedList.single().toStringUtf8())
        // The float travels as fixed32 holding its IEEE bits, so intBitsToFloat turns 0.75 back
        // into 0.75.
        assertEquals(0.75f, java.lang.Float.intBitsToFloat(fields(Confidence(0.75f, "en")).getField(1).fixed32List.single()))
    }

    @Test
    fun supplierAsksTheFactoryForTheProtoByteArrayTransport() {
        val asked = mutableListOf<List<Any>>()
        val factory = object : TransportFactory {
            // This overload answers null without recording anything, so the expected list below
            // also shows that the supplier used the overload taking an Encoding.
            override fun <T> getTransport(name: String, payloadType: Class<T>, transformer: Transformer<T, ByteArray>): Transport<T>? = null
            override fun <T> getTransport(name: String, payloadType: Class<T>, encoding: Encoding, transformer: Transformer<T, ByteArray>): Transport<T>? {
                asked.add(listOf(name, payloadType, encoding, transformer))
                return null
            }
        }

        // With the factory giving no transport, get also gives null.
        assertNull(ModelOutputSupplier(factory).get())

        assertEquals(listOf(listOf("FIREBASE_ML_SDK", ByteArray::class.java, Encoding.of("proto"), ByteArrayTransformer.INSTANCE)), asked)
    }

    @Test
    fun helpersFollowTheirRules() {
        // sumHashes must match the Set hashCode contract: the sum of element hashes with null
        // counted as 0, so order does not matter and an empty set gives 0.
        assertEquals(setOf("a", null, 7).hashCode(), SetHashing.sumHashes(linkedSetOf(7, null, "a")))
        assertEquals(0, SetHashing.sumHashes(emptySet<Any>()))

        assertTrue(NullableEquality.equalsNullable(null, null))
        assertFalse(NullableEquality.equalsNullable(null, "a"))
        assertFalse(NullableEquality.equalsNullable("a", null))
        assertTrue(NullableEquality.equalsNullable("a", String(charArrayOf('a'))))

        val bytes = byteArrayOf(1, 2)
        // The same array comes back uncopied, null passes through, and any other type throws
        // ClassCastException.
        assertSame(bytes, ByteArrayTransformer.INSTANCE.apply(bytes))
        assertNull(ByteArrayTransformer.INSTANCE.apply(null))
        try { ByteArrayTransformer.INSTANCE.apply("text"); throw AssertionError() } catch (e: ClassCastException) {}

        // Two fresh holders are equal with equal hashes, and a holder never equals a string.
        assertEquals(ValueHolder(), ValueHolder())
        assertEquals(ValueHolder().hashCode(), ValueHolder().hashCode())
        assertFalse(ValueHolder().equals("holder"))
    }
}
