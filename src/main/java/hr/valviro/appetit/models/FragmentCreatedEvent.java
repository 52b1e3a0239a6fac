package hr.valviro.appetit.models;

/**
 * Event used as indicator of fragment creation.
 */
public class FragmentCreatedEvent {

}
