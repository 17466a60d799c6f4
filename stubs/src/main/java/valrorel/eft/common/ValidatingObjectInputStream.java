// Stand-in for the payment host's ValidatingObjectInputStream: written from the PointUS core's calls.
package valrorel.eft.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashSet;
import java.util.Set;

/** An ObjectInputStream that refuses every class not named in its list (and every proxy). */
public class ValidatingObjectInputStream extends ObjectInputStream {
	private final Set<String> allowed = new HashSet<>();

	public ValidatingObjectInputStream(InputStream in, Class<?>[] allowedClasses) throws IOException {
		super(in);
		for (Class<?> c : allowedClasses) {
			allowed.add(c.getName());
		}
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if (!allowed.contains(desc.getName())) {
			throw new InvalidClassException(desc.getName(), "class not allowed");
		}
		return super.resolveClass(desc);
	}

	@Override
	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
		throw new InvalidClassException(String.join(",", interfaces), "proxy not allowed");
	}
}
