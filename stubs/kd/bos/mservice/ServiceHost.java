// Stand-in for the host platform's service dispatch, and the start of this module:
//   ServiceHost <registered name> <method> <json arg>...
// looks the service up in ServiceFactory, converts each JSON arg to the method's parameter type (an
// arg that is not JSON counts as a JSON string), calls the method and prints the result (a String
// as it is, anything else as JSON).
package kd.bos.mservice;

import java.lang.reflect.Method;
import java.util.Arrays;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.tcvvt.servicehelper.ServiceFactory;

public class ServiceHost {

    private static final ObjectMapper MAPPER = SerializationUtils.MAPPER;

    public static void main(String[] args) throws Exception {
        Object service = ServiceFactory.getService(args[0]);
        int count = args.length - 2;
        Method method = Arrays.stream(service.getClass().getMethods())
                .filter(m -> m.getName().equals(args[1]) && m.getParameterCount() == count)
                .findFirst()
                .orElseThrow(() -> new NoSuchMethodException(args[1] + " with " + count + " arguments"));
        Object[] params = new Object[count];
        for (int i = 0; i < count; i++) {
            JavaType type = MAPPER.constructType(method.getGenericParameterTypes()[i]);
            try {
                params[i] = MAPPER.readValue(args[i + 2], type);
            } catch (JsonProcessingException e) {
                params[i] = MAPPER.convertValue(args[i + 2], type);
            }
        }
        Object result = method.invoke(service, params);
        System.out.println(result instanceof String ? result : SerializationUtils.toJsonString(result));
    }
}
