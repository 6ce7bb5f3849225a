import queryapi.Api;

// Reads the sample tables from the query server at -Dqueryapi.address with the API key given as the
// first argument.
public class Example {
    public static void main(String[] args) {
        Api api = new Api(args[0]);
        System.out.println(api.getAvailableTables());
        System.out.println(api.getAll("cities"));
        System.out.println(api.get("people", "name"));
        System.out.println(api.getWithValues("people", new String[]{"age"}, new Number[]{34}, "id", "name"));
        System.out.println(api.getWithNames("people", new String[]{"name"}, new String[]{"Bob"}, "age"));
    }
}
