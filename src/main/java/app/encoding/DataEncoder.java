/*
 * Encodes objects to a stream by handing per-class encoder maps and a fallback, together with the
 * target stream, to a fresh EncodingWriter on each call; encodeToBytes collects that output into a
 * byte array. The nested builder gathers registrations in its own maps and build passes copies, so
 * later registrations don't alter an encoder already built.
 */
package app.encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import z5.b_2;
import z5.d_2;
import z5.e_2;
import z5.f_2;

public class DataEncoder {
    private final Map<Class<?>, d_2<?>> objectEncoders;
    private final Map<Class<?>, f_2<?>> valueEncoders;
    private final d_2<Object> fallbackEncoder;

    DataEncoder(
            Map<Class<?>, d_2<?>> objectEncoders, Map<Class<?>, f_2<?>> valueEncoders, d_2<Object> fallbackEncoder) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    public void encode(Object unencoded, OutputStream out) throws IOException {
        new EncodingWriter(out, objectEncoders, valueEncoders, fallbackEncoder).encode(unencoded);
    }

    public byte[] encodeToBytes(Object unencoded) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            encode(unencoded, out);
        } catch (IOException e) {
            // ignored; the bytes written so far are returned
        }
        return out.toByteArray();
    }

    public static DataEncoderBuilder builder() {
        return new DataEncoderBuilder();
    }

    public static final class DataEncoderBuilder implements a6.b_2<DataEncoderBuilder> {

        /**
         * Default fallback, kept until something replaces fallbackEncoder; it never returns
         * normally, so a value reaching it fails with b_2.
         */
        private static final d_2<Object> defaultEncoder = (o, ctx) -> {
            throwNoEncoder(o, ctx);
        };

        private final Map<Class<?>, d_2<?>> objectEncoders = new HashMap<>();
        private final Map<Class<?>, f_2<?>> valueEncoders = new HashMap<>();
        private d_2<Object> fallbackEncoder = defaultEncoder;

        private static void throwNoEncoder(Object o, e_2 ctx) {
            // A null o would throw NullPointerException from getClass before b_2 is built.
            throw new b_2("Couldn't find encoder for type " + o.getClass().getCanonicalName());
        }

        @Override
        public <U> DataEncoderBuilder a(Class<U> type,
                                        d_2<? super U> encoder) {
            // A repeat registration replaces the earlier encoder, and removing the type from
            // valueEncoders leaves this encoder as the only one kept for it in the two maps.
            objectEncoders.put(type, encoder);
            valueEncoders.remove(type);
            return this;
        }


        public DataEncoder build() {
            return new DataEncoder(new HashMap<>(objectEncoders), new HashMap<>(valueEncoders), fallbackEncoder);
        }

        public DataEncoderBuilder configure(a6.a_2 configurator) {
            // Lets the configurator register encoders on this builder, then returns the builder
            // for chaining.
            configurator.a(this);
            return this;
        }
    }
}
